package kd.tmc.cdm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Reads the receipt notice rules (cdm_recbillnoticerule) for receivable drafts.
 */
public class RecBillAutoClaimNoticeHelper {

    private static final String RULE = "cdm_recbillnoticerule";

    /**
     * The first entry row with the handle scheme in an enabled notice rule of the draft's
     * company, or null.
     */
    public static DynamicObject getClaimInfoByNoticeRule(long billId, String scheme) {
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(billId, "cdm_receivablebill");
        QFilter filter = new QFilter("org", "=", draft.getLong("company.id"))
                .and("enable", "=", true).and("entryentity.e_handlescheme", "=", scheme);
        for (DynamicObject rule : BusinessDataServiceHelper.load(RULE, "id,entryentity", filter.toArray())) {
            for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
                if (scheme.equals(row.getString("e_handlescheme"))) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * The dynamic receivers of a draft (billid) under a rule entry (ruleentryid): the entry's
     * notify setting with the draft's own company added to its orgs.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getNoticeObjectExt(Map<String, Object> data) {
        Object ruleEntryId = data.get("ruleentryid");
        Map<String, Object> receivers = null;
        QFilter filter = new QFilter("entryentity.id", "=", ruleEntryId);
        for (DynamicObject rule : BusinessDataServiceHelper.load(RULE, "id,entryentity", filter.toArray())) {
            for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
                String tag = row.getString("e_savenotifi_TAG");
                if (String.valueOf(ruleEntryId).equals(row.getString("id")) && EmptyUtil.isNoEmpty(tag)) {
                    receivers = SerializationUtils.fromJsonString(tag, Map.class);
                }
            }
        }
        if (receivers == null) {
            receivers = new HashMap<>(4);
        }
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(data.get("billid"), "cdm_receivablebill");
        List<Object> orgIds = (List<Object>) receivers.computeIfAbsent("orgids", k -> new ArrayList<>());
        orgIds.add(draft.getLong("company.id"));
        return receivers;
    }
}
