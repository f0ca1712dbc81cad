/*
 * Operation plugin for automatically generating receipt bills from receivable bills. It supplies
 * ReceivableAutoGenRecBillService for the work and ReceivableAutoGenRecBillValidator for the
 * checks.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import kd.tmc.cdm.business.opservice.receivablebill.ReceivableAutoGenRecBillService;
import kd.tmc.cdm.business.validate.receivablebill.ReceivableAutoGenRecBillValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 应收票据自动生单
 */
public class ReceivableAutoGenRecBillOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new ReceivableAutoGenRecBillService();
    }

    /**
     * Returns a new validator instance on each call.
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ReceivableAutoGenRecBillValidator();
    }
}
