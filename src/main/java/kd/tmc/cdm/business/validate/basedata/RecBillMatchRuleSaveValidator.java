/*
 * Save check for a receipt-bill match rule: the rule needs a non-empty matchfields value and must
 * be the only cdm_recbillmatchrule for its org.
 */
package kd.tmc.cdm.business.validate.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收款单匹配规则保存校验:至少一个匹配字段,每个组织只有一条规则
 */
public class RecBillMatchRuleSaveValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        if (EmptyUtil.isEmpty(bill.getString("matchfields"))) {
            return ResManager.loadKDString("请至少选择一个匹配字段。", "RecBillMatchRuleSaveValidator_0", "tmc-cdm-business");
        }
        // Excluding the rule's own id lets an existing rule be saved again without finding itself
        // as a duplicate.
        QFilter filter = new QFilter("org", "=", bill.get("org")).and("id", "!=", bill.getPkValue());
        // This runs one database query per bill.
        if (QueryServiceHelper.exists("cdm_recbillmatchrule", filter.toArray())) {
            return ResManager.loadKDString("该组织已存在收款单匹配规则。", "RecBillMatchRuleSaveValidator_1", "tmc-cdm-business");
        }
        return null;
    }
}
