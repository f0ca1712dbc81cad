/*
 * Refund of a payable draft is allowed only from the endorsed status; any other draftbillstatus,
 * null included, gets the error.
 */
package kd.tmc.cdm.business.validate.payablebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;

/**
 * 应付票据退票校验:只有已背书的票据才能退票
 */
public class PayableBillTradeRefundValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        // Comparing from the enum side keeps a null status from throwing.
        if (!DraftBillStatusEnum.ENDORSED.getValue().equals(bill.getString("draftbillstatus"))) {
            return ResManager.loadKDString("只有已背书的票据才能退票。", "PayableBillTradeRefundValidator_0", "tmc-cdm-business");
        }
        return null;
    }
}
