/*
 * Routes the discount application entry-void operation through the TmcOperationServicePlugIn base,
 * returning a new DiscountApplInvalidService per call and keeping the inherited validator.
 */
package kd.tmc.cdm.opplugin.payablebill;

import kd.tmc.cdm.business.opservice.payablebill.DiscountApplInvalidService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 
 * 贴现申请单-分录作废
 *
 */
public class DiscountApplyInvalidEntryOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new DiscountApplInvalidService();
    }
}
