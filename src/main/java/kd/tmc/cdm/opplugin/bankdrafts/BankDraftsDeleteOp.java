/*
 * Delete operation for bank drafts that supplies only BankDraftsDeleteValidator. getBizOppService
 * returns null, so the base operation plugin receives no business service object.
 */
package kd.tmc.cdm.opplugin.bankdrafts;

import kd.tmc.cdm.business.validate.bankdrafts.BankDraftsDeleteValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @description  票据删除
 *
 */
public class BankDraftsDeleteOp extends TmcOperationServicePlugIn {

	public ITmcBizOppService getBizOppService() {
		return null;
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return new BankDraftsDeleteValidator();
	}
}
