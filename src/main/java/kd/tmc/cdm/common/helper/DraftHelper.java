package kd.tmc.cdm.common.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Draft helpers.
 */
public class DraftHelper {

    /**
     * The due date of a draft issued on the date: the issue date plus the draft type's
     * defaulttime in its defaultunit (day/month/year); null when either is missing.
     */
    public static Date dealDateByImport(DynamicObject billType, Date issueDate) {
        int time = billType.getInt("defaulttime");
        if (issueDate == null || time == 0) {
            return null;
        }
        String unit = billType.getString("defaultunit");
        if ("day".equals(unit)) {
            return DateUtils.getNextDay(issueDate, time);
        }
        if ("month".equals(unit)) {
            return DateUtils.getNextMonth(issueDate, time);
        }
        if ("year".equals(unit)) {
            return DateUtils.getNextYear(issueDate, time);
        }
        return null;
    }

    /** A boolean cdm parameter of the org. */
    public static boolean getCdmParameterBoolean(long orgId, String key) {
        Object value = SystemParameterHelper.getCdmParameter(orgId, key);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /** Whether the apply-first draft types (settlement types) hold this one. */
    public static boolean isNeedContorlApply(Set<String> applyBillTypes, String settlementType) {
        return applyBillTypes.contains(settlementType);
    }

    /** Draft id to true for the drafts that an audited receipt bill quotes. */
    public static Map<Long, Boolean> existsRecBillByBatch(Object[] ids) {
        Map<Long, Boolean> result = new HashMap<>(ids.length);
        QFilter audited = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        for (Long id : getRecBillQuotedDraftIds(Arrays.asList(ids), audited)) {
            result.put(id, Boolean.TRUE);
        }
        return result;
    }

    /**
     * The ids among the drafts that receipt bills (cas_recbill, draftbill multi rows) meeting the
     * filters quote.
     */
    public static Set<Long> getRecBillQuotedDraftIds(Collection<?> draftIds, QFilter... filters) {
        Set<Long> wanted = new HashSet<>();
        draftIds.forEach(id -> wanted.add(Long.valueOf(String.valueOf(id))));
        Set<Long> quoted = new HashSet<>();
        if (EmptyUtil.isEmpty(wanted)) {
            return quoted;
        }
        QFilter filter = new QFilter("draftbill.fbasedataid", "in", wanted);
        for (QFilter other : filters) {
            filter.and(other);
        }
        for (DynamicObject recBill : BusinessDataServiceHelper.load("cas_recbill", "id,draftbill", filter.toArray())) {
            for (DynamicObject row : recBill.getDynamicObjectCollection("draftbill")) {
                long draftId = row.getLong("fbasedataid");
                if (wanted.contains(draftId)) {
                    quoted.add(draftId);
                }
            }
        }
        return quoted;
    }
}
