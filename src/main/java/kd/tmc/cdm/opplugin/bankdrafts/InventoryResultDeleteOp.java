/*
 * Routes the inventory result delete operation to a new InventoryResultDeleteService on each call
 * and supplies no validator, so the plugin adds no checks before deletion.
 */
package kd.tmc.cdm.opplugin.bankdrafts;

import kd.tmc.cdm.business.opservice.bankdrafts.InventoryResultDeleteService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * kd.tmc.cdm.opplugin.bankdrafts.InventoryResultDeleteOp
 */
public class InventoryResultDeleteOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new InventoryResultDeleteService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return null;
    }
}
