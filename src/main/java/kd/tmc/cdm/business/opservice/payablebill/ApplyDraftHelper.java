/*
 * Unlocks the drafts referenced by a list of application entry rows, but only those whose
 * lockbillid is the given application, then saves them.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 申请单（贴现/质押）分录票据的释放：票据申请期间 lockbillid 为申请单 id，释放即清除锁定。
 */
final class ApplyDraftHelper {

    private ApplyDraftHelper() {
    }

    /** Unlocks the drafts of these entry rows that the application holds, and saves them. */
    static void releaseDrafts(long applyId, List<DynamicObject> entries) {
        // Entries with no draft (id 0) are skipped.
        Object[] draftIds = entries.stream().map(e -> e.getLong("draftbill")).filter(id -> id != 0L).toArray();
        // A draft locked by another bill is left untouched; for example, applyId 100 leaves a
        // draft with lockbillid 200 locked.
        DynamicObject[] drafts = Arrays.stream(BusinessDataServiceHelper.load(draftIds, EntityMetadataCache.getDataEntityType("cdm_draftbillf7")))
                .filter(draft -> draft.getLong("lockbillid") == applyId).toArray(DynamicObject[]::new);
        for (DynamicObject draft : drafts) {
            draft.set("islocked", false);
            draft.set("lockbillid", 0L);
        }
        SaveServiceHelper.save(drafts);
    }
}
