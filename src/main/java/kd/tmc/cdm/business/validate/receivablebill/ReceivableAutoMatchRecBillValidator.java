/*
 * Auto-matching a receipt bill needs an audited draft not already quoted by a receipt bill; either
 * fault gives the same message.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 应收票据自动关联收款单校验:已审核且尚未关联收款单
 */
public class ReceivableAutoMatchRecBillValidator extends AbstractRecBillQuoteValidator {

    @Override
    protected String check(DynamicObject bill) {
        return isAuditedFree(bill) ? null
                : ResManager.loadKDString("票据未审核或已关联收款单,不能自动关联。", "ReceivableAutoMatchRecBillValidator_0", "tmc-cdm-business");
    }
}
