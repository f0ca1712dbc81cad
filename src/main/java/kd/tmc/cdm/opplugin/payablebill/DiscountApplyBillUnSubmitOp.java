/*
 * Lets the discount application unsubmit operation run through the TmcOperationServicePlugIn base
 * with a fresh DiscountUnCreaditSubmitService; the validator is not overridden here.
 */
package kd.tmc.cdm.opplugin.payablebill;

import kd.tmc.cdm.business.opservice.payablebill.DiscountUnCreaditSubmitService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 
 * 贴现申请单-反提交
 *
 */
public class DiscountApplyBillUnSubmitOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new DiscountUnCreaditSubmitService();
    }

}
