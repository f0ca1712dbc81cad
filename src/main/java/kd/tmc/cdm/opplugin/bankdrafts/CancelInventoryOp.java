/*
 * Inventory void operation that supplies a new CancelInventoryService as its business service. It
 * returns null from getBizOppValidator, so no validator object is given.
 */
package kd.tmc.cdm.opplugin.bankdrafts;

import kd.tmc.cdm.business.opservice.bankdrafts.CancelInventoryService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @description  盘点作废
 *
 */
public class CancelInventoryOp extends TmcOperationServicePlugIn {

	public ITmcBizOppService getBizOppService() {
		return new CancelInventoryService();
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return null;
	}
}
