package kd.tmc.cdm.business.service;

import java.util.Set;

import kd.tmc.cdm.common.helper.DraftHelper;

/**
 * Locks on drafts that other bills already use.
 */
public class LockDraftHelper {

    /** The ids among the drafts that some receipt bill (cas_recbill), in any status, quotes. */
    public static Set<Long> draftIsQuoteRecs(Set<Long> ids) {
        return DraftHelper.getRecBillQuotedDraftIds(ids);
    }
}
