/*
 * Checks entryentity rows in order and stops at the first fault: a row without a handling scheme,
 * or a noticeclaim row that has no receiver and whose e_noticegroup is not D.
 */
package kd.tmc.cdm.business.validate.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收票通知规则保存校验:每行有处理方案,通知认领行需设置通知对象或为动态分组
 */
public class RecBillNoticeRuleSaveValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            String scheme = row.getString("e_handlescheme");
            if (EmptyUtil.isEmpty(scheme)) {
                return ResManager.loadKDString("处理方案不能为空。", "RecBillNoticeRuleSaveValidator_0", "tmc-cdm-business");
            }
            // Receivers are tested with the same JSON rule as the electronic notice rule, and a
            // group of D skips that test.
            if ("noticeclaim".equals(scheme) && !"D".equals(row.getString("e_noticegroup"))
                    && !EleNoticeRuleSaveValidator.hasReceiver(row.getString("e_savenotifi_TAG"))) {
                return ResManager.loadKDString("通知认领方案需设置通知对象。", "RecBillNoticeRuleSaveValidator_1", "tmc-cdm-business");
            }
        }
        return null;
    }
}
