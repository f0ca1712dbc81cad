/*
 * Audits business-handler inventories by running the shared comparison against only the org's
 * registered receivable drafts whose handler is the inventory's handler.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 业务经办盘点审核：比对盘点票据与经办人经办的系统票据，写入盘点结果。
 */
public class BussinessInventoryAuditService implements ITmcBizOppService {
    @Override
    public void process(DynamicObject[] bills) {
        InventoryServiceHelper.audit(bills, InventoryServiceHelper::handlerDrafts);
    }
}
