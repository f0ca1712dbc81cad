/*
 * Before deletion, empties each inventory's result entries, dropping their links to drafts, and
 * saves the bills immediately by passing true.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 删除业务经办盘点数据：清除盘点结果及其与票据的关联，单据随后由删除操作删除。
 */
public class DeleteBussinessInventoryService implements ITmcBizOppService {
    @Override
    public void process(DynamicObject[] bills) {
        InventoryServiceHelper.clearResults(bills, true);
    }
}
