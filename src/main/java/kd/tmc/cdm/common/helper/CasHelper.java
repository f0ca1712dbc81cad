package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Helpers for the cashier's receipt and pay bills (cas_recbill, cas_paybill).
 */
public class CasHelper {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Appends one draft info row (cas_draftinfo) per draft to a pay bill.
     */
    public static void addCasDraftInfoEntry(DynamicObjectCollection entries, DynamicObject[] drafts) {
        for (DynamicObject draft : drafts) {
            DynamicObject row = entries.addNew();
            row.set("draftbill", draft);
            row.set("draftbillno", draft.getString("draftbillno"));
            row.set("draftamount", draft.getBigDecimal("amount"));
            row.set("draftbillexpiredate", draft.getDate("draftbillexpiredate"));
        }
    }

    /**
     * Appends one draft info row per draft to a receipt bill; the rows are the pay bill's.
     */
    public static void addCasRecDraftInfoEntry(DynamicObjectCollection entries, DynamicObject[] drafts) {
        addCasDraftInfoEntry(entries, drafts);
    }
}
