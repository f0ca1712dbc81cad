/*
 * Save operation for bank drafts. It gives the base operation plugin a new BankDraftsSaveService
 * for the save logic and a new BankDraftsSaveValidator for its checks, one fresh instance per
 * call.
 */
package kd.tmc.cdm.opplugin.bankdrafts;

import kd.tmc.cdm.business.opservice.bankdrafts.BankDraftsSaveService;
import kd.tmc.cdm.business.validate.bankdrafts.BankDraftsSaveValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @description  票据保存
 *
 */
public class BankDraftsSaveOp extends TmcOperationServicePlugIn {

	public ITmcBizOppService getBizOppService() {
		return new BankDraftsSaveService();
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return new BankDraftsSaveValidator();
	}
}
