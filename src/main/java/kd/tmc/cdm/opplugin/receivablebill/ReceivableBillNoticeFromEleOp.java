/*
 * Operation plugin for electronic bill notices on receivable bills. It supplies
 * ReceivableBillNoticeFromEleService for the work.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import kd.tmc.cdm.business.opservice.receivablebill.ReceivableBillNoticeFromEleService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 应收票据电票通知
 */
public class ReceivableBillNoticeFromEleOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new ReceivableBillNoticeFromEleService();
    }

    /**
     * Returns null, so this operation supplies no validator of its own.
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return null;
    }
}
