/*
 * Operation plugin for removing the link between receivable bills and receipt bills. It supplies
 * ReceivableCancelRecBillService for the work and ReceivableCancelRecBillValidator for the checks.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import kd.tmc.cdm.business.opservice.receivablebill.ReceivableCancelRecBillService;
import kd.tmc.cdm.business.validate.receivablebill.ReceivableCancelRecBillValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 应收票据取消关联收款单
 */
public class ReceivableCancelRecBillOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new ReceivableCancelRecBillService();
    }

    /**
     * Returns a new validator instance on each call.
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ReceivableCancelRecBillValidator();
    }
}
