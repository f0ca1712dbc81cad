/*
 * Payoff of a payable draft needs status registered and an expiry date that is not after today.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 应付票据解付校验:票据为已登记状态且已到期
 */
public class PayableBillPayOffValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        Date expireDate = bill.getDate("draftbillexpiredate");
        // A null expiry date is never due. A truncated expiry date equal to the current date is
        // not after it, so it counts as due.
        boolean due = expireDate != null && !DateUtils.truncateDate(expireDate).after(DateUtils.getCurrentDate());
        if (!DraftBillStatusEnum.REGISTERED.getValue().equals(bill.getString("draftbillstatus")) || !due) {
            return ResManager.loadKDString("只有已登记且已到期的票据才能解付。", "PayableBillPayOffValidator_0", "tmc-cdm-business");
        }
        return null;
    }
}
