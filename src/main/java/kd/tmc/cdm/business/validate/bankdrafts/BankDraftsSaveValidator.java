/*
 * Checks bankdraftentry rows in order and returns the first problem found: a row with no draft
 * number, or a draft number and sub-bill range pair already seen in the same bill.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行票据保存校验:每行有票据号码,同一票据号码和子票区间在单内不重复
 */
public class BankDraftsSaveValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        Set<String> seen = new HashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("bankdraftentry")) {
            String draftBillNo = row.getString("e_draftbillno");
            if (EmptyUtil.isEmpty(draftBillNo)) {
                return ResManager.loadKDString("票据号码不能为空。", "BankDraftsSaveValidator_0", "tmc-cdm-business");
            }
            String range = row.getString("e_subbillrange");
            // The key joins number and range with |, and a null range counts as empty. So A01 with
            // range 1-10 and A01 with range 11-20 are distinct, but two A01 rows with no range
            // clash.
            if (!seen.add(draftBillNo + "|" + (range == null ? "" : range))) {
                return String.format(ResManager.loadKDString("票据号码%s重复。", "BankDraftsSaveValidator_1", "tmc-cdm-business"), draftBillNo);
            }
        }
        return null;
    }
}
