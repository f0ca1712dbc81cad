/*
 * Wires the discount application unaudit operation into the TmcOperationServicePlugIn base,
 * supplying both its own validator and its own service; each getter builds a new instance on every
 * call rather than sharing one across runs.
 */
package kd.tmc.cdm.opplugin.payablebill;

import kd.tmc.cdm.business.opservice.payablebill.DiscountApplyBillUnAuditService;
import kd.tmc.cdm.business.validate.payablebill.DiscountApplyBillUnAuditValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 
 * 贴现申请单-取消审核
 *
 */
public class DiscountApplyBillUnAuditOp extends TmcOperationServicePlugIn {

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return new DiscountApplyBillUnAuditValidator();
	}

	@Override
	public ITmcBizOppService getBizOppService() {
		return new DiscountApplyBillUnAuditService();
	}

	
}
