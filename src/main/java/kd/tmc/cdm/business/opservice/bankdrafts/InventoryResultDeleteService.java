/*
 * Runs on the operation's bills by passing them, with the flag true, to
 * InventoryServiceHelper.clearResults, which does all the work.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 删除盘点结果。
 */
public class InventoryResultDeleteService implements ITmcBizOppService {
    @Override
    public void process(DynamicObject[] bills) {
        InventoryServiceHelper.clearResults(bills, true);
    }
}
