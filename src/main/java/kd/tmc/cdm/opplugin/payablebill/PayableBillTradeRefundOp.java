/*
 * Handles the trade refund operation for payable bills, contributing only a validator,
 * PayableBillTradeRefundValidator, to the TmcOperationServicePlugIn base.
 */
package kd.tmc.cdm.opplugin.payablebill;

import kd.tmc.cdm.business.validate.payablebill.PayableBillTradeRefundValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 
 * 应付票据-交易退票
 *
 */
public class PayableBillTradeRefundOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        // Returns null, so this operation supplies no business service of its own.
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new PayableBillTradeRefundValidator();
    }
}
