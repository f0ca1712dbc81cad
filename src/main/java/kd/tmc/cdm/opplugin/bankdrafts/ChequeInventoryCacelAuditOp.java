/*
 * Wires the cheque inventory cancel-audit operation into the framework.
 * CancelAuditInventoryValidator supplies the checks and ChequeInventoryCancelAuditService supplies
 * the work, and each getter builds a fresh instance on every call, so the plugin holds no state.
 */
package kd.tmc.cdm.opplugin.bankdrafts;

import kd.tmc.cdm.business.opservice.bankdrafts.ChequeInventoryCancelAuditService;
import kd.tmc.cdm.business.validate.bankdrafts.CancelAuditInventoryValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 票据盘点反审核操作
 * kd.tmc.cdm.opplugin.bankdrafts.ChequeInventoryCacelAuditOp
 */
public class ChequeInventoryCacelAuditOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new ChequeInventoryCancelAuditService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new CancelAuditInventoryValidator();
    }
}
