/*
 * Compares counted drafts with system drafts for both inventory kinds and writes one result row
 * per draft number: same, missing from the system, or missing from the count. The audit caller
 * passes a function that builds the filter choosing the system drafts, either by org or by org and
 * handler. Clearing results saves only when asked, while cancelling always saves.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;

/**
 * 票据盘点（cdm_chequeinventory）与业务经办盘点（cdm_bussinessinventory）共用的处理：
 * 比对、清除结果、作废。两者只差在系统票据的范围。
 * 系统票据只取应收票据（cdm_receivablebill）：盘点的是企业手中持有的票据，应付票据不在企业手中。
 */
final class InventoryServiceHelper {
    /**
     * These are the three result codes written to r_result; the draft generation service also
     * reads MISSING_SYSTEM.
     */
    static final String SAME = "same";
    static final String MISSING_SYSTEM = "missingsystem";
    static final String MISSING_COUNT = "missingcount";

    private InventoryServiceHelper() {
    }

    /** 组织的已登记应收票据。 */
    static QFilter orgDrafts(DynamicObject bill) {
        // Only registered drafts count, so a counted draft whose system copy has any other status
        // ends up as missing from the system.
        return new QFilter("company", "=", bill.getLong("org.id"))
                .and("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
    }

    /** 组织中由盘点经办人经办的已登记应收票据。 */
    static QFilter handlerDrafts(DynamicObject bill) {
        return orgDrafts(bill).and("handler", "=", bill.getLong("handler.id"));
    }

    /** 按票据号码比对盘点票据与系统票据，重写盘点结果（保存由审核完成）。 */
    static void audit(DynamicObject[] bills, Function<DynamicObject, QFilter> systemDrafts) {
        for (DynamicObject bill : bills) {
            // Keyed by draft number. Insertion order makes the missing-count rows follow load
            // order, and a repeated number keeps the last draft loaded.
            Map<String, DynamicObject> system = new LinkedHashMap<>();
            for (DynamicObject draft : BusinessDataServiceHelper.load("cdm_receivablebill", "id,draftbillno,amount",
                    new QFilter[]{systemDrafts.apply(bill)})) {
                system.put(draft.getString("draftbillno"), draft);
            }
            DynamicObjectCollection results = bill.getDynamicObjectCollection("resultentry");
            // Results are rebuilt from scratch on each audit, which also resets every r_generated
            // flag to false.
            results.clear();
            Set<String> counted = new HashSet<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                String no = row.getString("e_draftbillno");
                counted.add(no);
                DynamicObject draft = system.get(no);
                // Only numbers are compared, and the row takes the counted amount. Example:
                // counted A and B against system B and C gives A missing system, B same, then C
                // missing count.
                addResult(results, no, row.getBigDecimal("e_amount"), draft == null ? MISSING_SYSTEM : SAME, draft);
            }
            for (DynamicObject draft : system.values()) {
                if (!counted.contains(draft.getString("draftbillno"))) {
                    addResult(results, draft.getString("draftbillno"), draft.getBigDecimal("amount"), MISSING_COUNT, draft);
                }
            }
        }
    }

    private static void addResult(DynamicObjectCollection results, String no, BigDecimal amount, String result,
                                  DynamicObject draft) {
        DynamicObject row = results.addNew();
        row.set("r_draftbillno", no);
        row.set("r_amount", amount);
        row.set("r_result", result);
        row.set("r_generated", false);
        row.set("r_draftbill", draft);
    }

    /** 清除盘点结果（及其与票据的关联）；save 为 true 时保存。 */
    static void clearResults(DynamicObject[] bills, boolean save) {
        for (DynamicObject bill : bills) {
            bill.getDynamicObjectCollection("resultentry").clear();
        }
        // Callers pass false when the surrounding operation saves the bills itself.
        if (save) {
            SaveServiceHelper.save(bills);
        }
    }

    /** 作废盘点单并保存。 */
    static void cancel(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            bill.set("cancelstatus", true);
        }
        SaveServiceHelper.save(bills);
    }
}
