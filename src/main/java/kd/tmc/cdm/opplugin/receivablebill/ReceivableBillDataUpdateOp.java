/*
 * Operation plugin for updating receivable bill data. It supplies ReceivableBillDataUpdateService
 * for the work.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import kd.tmc.cdm.business.opservice.receivablebill.ReceivableBillDataUpdateService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * <p>应收票据数据更新服务
 */
public class ReceivableBillDataUpdateOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new ReceivableBillDataUpdateService();
    }

    /**
     * Returns null, so this operation supplies no validator of its own.
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return null;
    }
}
