/*
 * Operation plugin for automatically matching receivable bills to receipt bills. It supplies
 * ReceivableAutoMatchRecBillService for the work and ReceivableAutoMatchRecBillValidator for the
 * checks.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import kd.tmc.cdm.business.opservice.receivablebill.ReceivableAutoMatchRecBillService;
import kd.tmc.cdm.business.validate.receivablebill.ReceivableAutoMatchRecBillValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 应收票据自动匹配收款单
 */
public class ReceivableAutoMatchRecBillOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new ReceivableAutoMatchRecBillService();
    }

    /**
     * Returns a new validator instance on each call.
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ReceivableAutoMatchRecBillValidator();
    }
}
