package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Return notes: an electronic draft (cdm_electronic_sign_deal) that comes back to a holder it
 * already passed.
 */
public class ReturnNoteSetHelper {

    /** Whether the company is the draft's drawer or an earlier holder in its entry rows. */
    public static boolean isReturnNote(DynamicObject company, DynamicObject bill) {
        long companyId = company.getLong("id");
        if (bill.getLong("drawer") == companyId) {
            return true;
        }
        return bill.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(row -> row.getLong("e_holder") == companyId);
    }
}
