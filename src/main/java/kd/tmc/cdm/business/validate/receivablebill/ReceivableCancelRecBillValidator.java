/*
 * Cancelling the link is allowed only for drafts that a receipt bill quotes, whatever their audit
 * status.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 应收票据取消关联校验:票据已关联收款单
 */
public class ReceivableCancelRecBillValidator extends AbstractRecBillQuoteValidator {

    @Override
    protected String check(DynamicObject bill) {
        return isQuoted(bill) ? null
                : ResManager.loadKDString("票据未关联收款单,不能取消关联。", "ReceivableCancelRecBillValidator_0", "tmc-cdm-business");
    }
}
