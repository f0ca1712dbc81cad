/*
 * A save of an electronic-draft notice rule needs an org and at least one receiver in the JSON
 * held by e_savenotifi_TAG. hasReceiver does the JSON test and is also used by the receipt-notice
 * rule validator.
 */
package kd.tmc.cdm.business.validate.basedata;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子票据通知规则保存校验:组织必填,至少设置一个通知对象
 */
public class EleNoticeRuleSaveValidator extends AbstractBillCheckValidator {

    /**
     * Receiver kinds looked up in the JSON; any non-empty one counts.
     */
    private static final String[] RECEIVER_KEYS = {"usergroupids", "orgids", "roleids", "userids"};

    @Override
    protected String check(DynamicObject bill) {
        if (EmptyUtil.isEmpty(bill.get("org"))) {
            return ResManager.loadKDString("组织不能为空。", "EleNoticeRuleSaveValidator_0", "tmc-cdm-business");
        }
        if (!hasReceiver(bill.getString("e_savenotifi_TAG"))) {
            return ResManager.loadKDString("请至少设置一个通知对象。", "EleNoticeRuleSaveValidator_1", "tmc-cdm-business");
        }
        return null;
    }

    /**
     * 通知设置(JSON)中是否至少有一个用户组、组织、角色或用户
     */
    static boolean hasReceiver(String tag) {
        // A null or empty tag means no receivers, and parsing is skipped.
        if (EmptyUtil.isEmpty(tag)) {
            return false;
        }
        JSONObject receivers = JSONObject.parseObject(tag);
        for (String key : RECEIVER_KEYS) {
            // The first non-empty key ends the search.
            if (EmptyUtil.isNoEmpty(receivers.get(key))) {
                return true;
            }
        }
        return false;
    }
}
