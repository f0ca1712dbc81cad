/*
 * Auto-generating a receipt bill needs an audited draft that no receipt bill quotes yet; both
 * faults share one message.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 应收票据自动生单校验:已审核且尚未生成收款单
 */
public class ReceivableAutoGenRecBillValidator extends AbstractRecBillQuoteValidator {

    @Override
    protected String check(DynamicObject bill) {
        return isAuditedFree(bill) ? null
                : ResManager.loadKDString("票据未审核或已生成收款单,不能自动生单。", "ReceivableAutoGenRecBillValidator_0", "tmc-cdm-business");
    }
}
