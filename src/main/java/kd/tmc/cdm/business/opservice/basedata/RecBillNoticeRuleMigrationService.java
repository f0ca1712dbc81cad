/*
 * Builds the JSON notify setting for receipt notice rule entries that lack one, from their four
 * comma-separated id fields, and saves all bills at the end. Entries that already have a setting
 * are left alone, so a second run changes nothing.
 */
package kd.tmc.cdm.business.opservice.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收款通知规则数据迁移：分录没有通知设置时，由旧的接收人字段（e_usergroupids、e_orgids、e_roleids、
 * e_userids，逗号分隔的 id）生成 e_savenotifi_TAG。
 */
public class RecBillNoticeRuleMigrationService implements ITmcBizOppService {
    private static final String[] KEYS = {"usergroupids", "orgids", "roleids", "userids"};

    @Override
    public void process(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (EmptyUtil.isNoEmpty(entry.getString("e_savenotifi_TAG"))) {
                    continue;
                }
                // This is an ordered object, so keys follow KEYS order and every key is written,
                // even when empty. For example, userids "5, 7" with the rest empty gives
                // {"usergroupids":[],"orgids":[],"roleids":[],"userids":[5,7]}.
                JSONObject tag = new JSONObject(true);
                boolean found = false;
                for (String key : KEYS) {
                    JSONArray ids = new JSONArray();
                    String text = entry.getString("e_" + key);
                    for (String id : text == null ? new String[0] : text.split(",")) {
                        if (!id.isBlank()) {
                            ids.add(Long.valueOf(id.trim()));
                        }
                    }
                    found |= !ids.isEmpty();
                    tag.put(key, ids);
                }
                // Entries whose old fields hold no ids stay without a setting.
                if (found) {
                    entry.set("e_savenotifi_TAG", tag.toJSONString());
                }
            }
        }
        SaveServiceHelper.save(bills);
    }
}
