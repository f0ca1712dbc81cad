/*
 * Operation plugin that supplies TradeBillUnSubmitService as its business service and
 * TradeBillBatchOpValidator as its main validator. It also adds TradeBillChangeValidator in the
 * array of extra validators.
 */
package kd.tmc.cdm.opplugin.tradebill;

import kd.tmc.cdm.business.opservice.tradebill.TradeBillUnSubmitService;
import kd.tmc.cdm.business.validate.tradebill.TradeBillBatchOpValidator;
import kd.tmc.cdm.business.validate.tradebill.TradeBillChangeValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

public class TradeBillUnsubmitOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new TradeBillUnSubmitService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new TradeBillBatchOpValidator();
    }

    @Override
    public AbstractTmcBizOppValidator[] getBizOppValidators() {
        // A new one-element array is built on each call, so each call gets fresh validator
        // instances.
        return new AbstractTmcBizOppValidator[] { new TradeBillChangeValidator() };
    }
}
