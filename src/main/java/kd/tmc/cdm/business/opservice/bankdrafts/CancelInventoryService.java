/*
 * Sets cancelstatus on each inventory bill and saves the bills in one call through the shared
 * inventory helper.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 票据盘点作废。
 */
public class CancelInventoryService implements ITmcBizOppService {
    @Override
    public void process(DynamicObject[] bills) {
        InventoryServiceHelper.cancel(bills);
    }
}
