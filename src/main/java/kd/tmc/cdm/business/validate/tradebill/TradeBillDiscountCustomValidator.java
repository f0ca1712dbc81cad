/*
 * Applies only to trade bills whose tradetype is discount; others pass at once. Each entrys row
 * must hold a registered draft, and the bill needs a discount date and a positive discount rate.
 */
package kd.tmc.cdm.business.validate.tradebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;

/**
 * 自定义贴现校验:贴现的票据均为已登记,且有贴现日期和贴现率
 */
public class TradeBillDiscountCustomValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        if (!DraftTradeTypeEnum.DISCOUNT.getValue().equals(bill.getString("tradetype"))) {
            return null;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("entrys")) {
            DynamicObject draft = row.getDynamicObject("draftbill");
            // A row with no draft fails the same way as a wrong-status draft, and the first bad
            // row ends the check.
            if (draft == null || !DraftBillStatusEnum.REGISTERED.getValue().equals(draft.getString("draftbillstatus"))) {
                return ResManager.loadKDString("贴现的票据必须为已登记状态。", "TradeBillDiscountCustomValidator_0", "tmc-cdm-business");
            }
        }
        // A zero or negative rate fails like an empty one.
        if (bill.getDate("discountdate") == null || bill.getBigDecimal("discountrate").signum() <= 0) {
            return ResManager.loadKDString("贴现日期和贴现率不能为空。", "TradeBillDiscountCustomValidator_1", "tmc-cdm-business");
        }
        return null;
    }
}
