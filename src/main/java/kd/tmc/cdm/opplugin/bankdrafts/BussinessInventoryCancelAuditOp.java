/*
 * Cancel-audit operation for business inventory. Each getter call returns a new
 * BussinessInventoryCancelAuditService for the work or a new CancelAuditInventoryValidator for the
 * checks, for the base operation plugin to run.
 */
package kd.tmc.cdm.opplugin.bankdrafts;

import kd.tmc.cdm.business.opservice.bankdrafts.BussinessInventoryCancelAuditService;
import kd.tmc.cdm.business.validate.bankdrafts.CancelAuditInventoryValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @description  业务经办盘点反审核
 *
 */
public class BussinessInventoryCancelAuditOp extends TmcOperationServicePlugIn {

	public ITmcBizOppService getBizOppService() {
		return new BussinessInventoryCancelAuditService();
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return new CancelAuditInventoryValidator();
	}
}
