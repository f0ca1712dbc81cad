/*
 * Operation plugin that returns no business service and plugs in TradeBillDiscountCustomValidator
 * as the validator for the bills it runs on.
 */
package kd.tmc.cdm.opplugin.tradebill;

import kd.tmc.cdm.business.validate.tradebill.TradeBillDiscountCustomValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

public class TradeBillDiscountCustomOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new TradeBillDiscountCustomValidator();
    }

}
