/*
 * Audit operation for business inventory that supplies a new BussinessInventoryAuditService as its
 * business service. getBizOppValidator returns null, so no validator object is provided.
 */
package kd.tmc.cdm.opplugin.bankdrafts;

import kd.tmc.cdm.business.opservice.bankdrafts.BussinessInventoryAuditService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @description  业务经办盘点审核
 */
public class BussinessInventoryAuditOp extends TmcOperationServicePlugIn {

	public ITmcBizOppService getBizOppService() {
		return new BussinessInventoryAuditService();
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return null;
	}
}
