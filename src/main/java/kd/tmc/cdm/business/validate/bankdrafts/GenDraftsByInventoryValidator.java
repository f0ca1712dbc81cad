/*
 * Allows generating drafts from an inventory only when the bill is audited and some resultentry
 * row has result missingsystem and is not yet generated.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 盘点生成票据校验:盘点已审核,且有系统缺失、尚未生成的票据
 */
public class GenDraftsByInventoryValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        // Status is checked first, so an unaudited bill reports that error even if it has no rows
        // to generate.
        if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
            return ResManager.loadKDString("盘点单未审核,不能生成票据。", "GenDraftsByInventoryValidator_0", "tmc-cdm-business");
        }
        boolean missing = bill.getDynamicObjectCollection("resultentry").stream()
                .anyMatch(row -> "missingsystem".equals(row.getString("r_result")) && !row.getBoolean("r_generated"));
        return missing ? null : ResManager.loadKDString("没有需要生成的系统缺失票据。", "GenDraftsByInventoryValidator_1", "tmc-cdm-business");
    }
}
