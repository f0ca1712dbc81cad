/*
 * Connects the generate-drafts-from-inventory operation to the framework.
 * GenDraftsByInventoryValidator provides the checks and GenDraftsByInventoryService does the
 * generation, and both are newly constructed per call, so the plugin keeps no state between
 * operations.
 */
package kd.tmc.cdm.opplugin.bankdrafts;

import kd.tmc.cdm.business.opservice.bankdrafts.GenDraftsByInventoryService;
import kd.tmc.cdm.business.validate.bankdrafts.GenDraftsByInventoryValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * kd.tmc.cdm.opplugin.bankdrafts.GenDraftsByInventoryOp
 */
public class GenDraftsByInventoryOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new GenDraftsByInventoryService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new GenDraftsByInventoryValidator();
    }
}
