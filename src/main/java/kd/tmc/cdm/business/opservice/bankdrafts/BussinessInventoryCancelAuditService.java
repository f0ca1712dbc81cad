/*
 * On unaudit, empties each inventory's result entries without saving, leaving the unaudit
 * operation to persist the cleared bills.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 业务经办盘点反审核：清除盘点结果（保存由反审核完成）。
 */
public class BussinessInventoryCancelAuditService implements ITmcBizOppService {
    @Override
    public void process(DynamicObject[] bills) {
        InventoryServiceHelper.clearResults(bills, false);
    }
}
