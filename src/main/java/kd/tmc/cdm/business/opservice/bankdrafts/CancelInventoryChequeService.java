/*
 * Marks each inventory bill of the operation as cancelled and saves it through the helper shared
 * by both inventory kinds.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 业务经办盘点作废。
 */
public class CancelInventoryChequeService implements ITmcBizOppService {
    @Override
    public void process(DynamicObject[] bills) {
        InventoryServiceHelper.cancel(bills);
    }
}
