/*
 * Audits inventories by comparing counted drafts with all registered receivable drafts of the
 * inventory's org, whatever their handler, and rewriting the result entries.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 票据盘点审核：比对盘点票据与组织的系统票据，写入盘点结果。
 */
public class ChequeInventoryAuditService implements ITmcBizOppService {
    @Override
    public void process(DynamicObject[] bills) {
        InventoryServiceHelper.audit(bills, InventoryServiceHelper::orgDrafts);
    }
}
