/*
 * Binds the delete-business-inventory operation to a new DeleteBussinessInventoryService on each
 * call and supplies no validator, so any checks before the deletion must come from the service or
 * the framework.
 */
package kd.tmc.cdm.opplugin.bankdrafts;

import kd.tmc.cdm.business.opservice.bankdrafts.DeleteBussinessInventoryService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 删除业务盘点数据
 * kd.tmc.cdm.opplugin.bankdrafts.DeleteBussinessInventoryOp
 */
public class DeleteBussinessInventoryOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new DeleteBussinessInventoryService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return null;
    }
}
