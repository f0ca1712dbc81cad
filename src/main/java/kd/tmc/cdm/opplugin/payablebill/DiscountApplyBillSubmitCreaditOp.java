/*
 * Hooks the discount application submit operation into the TmcOperationServicePlugIn base by
 * handing it a DiscountCreaditSubmitService, while leaving validation to whatever validator the
 * base class provides.
 */
package kd.tmc.cdm.opplugin.payablebill;

import kd.tmc.cdm.business.opservice.payablebill.DiscountCreaditSubmitService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 贴现申请单-提交
 */
public class DiscountApplyBillSubmitCreaditOp extends TmcOperationServicePlugIn {

	@Override
	public ITmcBizOppService getBizOppService() {
		return new DiscountCreaditSubmitService();
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return super.getBizOppValidator();
	}
}
