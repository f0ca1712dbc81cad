/*
 * Blocks deleting a bank-drafts bill when any bankdraftentry row has e_datasource set to bei. One
 * such row is enough, and a bill with no rows passes.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;

/**
 * 银行票据删除校验:含有从银行查询(bei)的分录时不允许删除
 */
public class BankDraftsDeleteValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        boolean fromBank = bill.getDynamicObjectCollection("bankdraftentry").stream()
                .anyMatch(row -> "bei".equals(row.getString("e_datasource")));
        return fromBank ? ResManager.loadKDString("存在从银行查询的票据数据,不允许删除。", "BankDraftsDeleteValidator_0", "tmc-cdm-business") : null;
    }
}
