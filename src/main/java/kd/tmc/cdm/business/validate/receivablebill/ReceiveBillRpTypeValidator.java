/*
 * Limits an operation to receivable drafts: any rptype other than receivebill, including paybill
 * or none, fails.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;

/**
 * 收付类型校验:只能是应收票据
 */
public class ReceiveBillRpTypeValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        // Comparing from the enum side means a null rptype fails rather than throws.
        if (!ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(bill.getString("rptype"))) {
            return ResManager.loadKDString("只有应收票据才能执行该操作。", "ReceiveBillRpTypeValidator_0", "tmc-cdm-business");
        }
        return null;
    }
}
