/*
 * Requires org, bank account and data date before bank drafts are queried. One message covers all
 * three, so it does not say which one is missing.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 查询银行票据校验:资金组织、银行账户和数据日期必填
 */
public class QueryBankDraftsValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        // The date is tested against null only; the references are tested through EmptyUtil.
        if (EmptyUtil.isEmpty(bill.get("org")) || EmptyUtil.isEmpty(bill.get("bankaccount")) || bill.getDate("datadate") == null) {
            return ResManager.loadKDString("资金组织、银行账户和数据日期不能为空。", "QueryBankDraftsValidator_0", "tmc-cdm-business");
        }
        return null;
    }
}
