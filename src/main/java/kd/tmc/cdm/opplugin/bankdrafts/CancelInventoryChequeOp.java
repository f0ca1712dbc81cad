/*
 * Void operation that supplies a new CancelInventoryChequeService as its business service.
 * getBizOppValidator returns null, so no validator object is given to the base plugin.
 */
package kd.tmc.cdm.opplugin.bankdrafts;

import kd.tmc.cdm.business.opservice.bankdrafts.CancelInventoryChequeService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @description  业务经办作废
 *
 */
public class CancelInventoryChequeOp extends TmcOperationServicePlugIn {

	public ITmcBizOppService getBizOppService() {
		return new CancelInventoryChequeService();
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return null;
	}

}
