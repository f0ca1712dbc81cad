/*
 * Refuses to unaudit an inventory bill once any resultentry row is marked r_generated; bills with
 * no such row pass.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;

/**
 * 盘点反审核校验:已根据盘点结果生成票据时不允许反审核
 */
public class CancelAuditInventoryValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        boolean generated = bill.getDynamicObjectCollection("resultentry").stream()
                .anyMatch(row -> row.getBoolean("r_generated"));
        return generated ? ResManager.loadKDString("已根据盘点结果生成票据,不允许反审核。", "CancelAuditInventoryValidator_0", "tmc-cdm-business") : null;
    }
}
