/*
 * Plugs the cheque inventory audit into the TMC operation framework by returning a new
 * ChequeInventoryAuditService on each call and no validator, so this plugin adds no checks of its
 * own.
 */
package kd.tmc.cdm.opplugin.bankdrafts;

import kd.tmc.cdm.business.opservice.bankdrafts.ChequeInventoryAuditService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 票据盘点审核操作
 * kd.tmc.cdm.opplugin.bankdrafts.ChequeInventoryAuditOp
 */
public class ChequeInventoryAuditOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new ChequeInventoryAuditService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return null;
    }
}
