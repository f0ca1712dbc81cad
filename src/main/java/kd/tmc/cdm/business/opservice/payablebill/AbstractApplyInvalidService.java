/*
 * Voids entry rows of discount and pledge applications. setOperationVariable must run before
 * process to parse the entryids variable into a set; otherwise no entry matches. Each matching
 * entry that is not already void is flagged e_isinvalid and its draft is unlocked, and the bills
 * are saved together afterwards.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 申请单（贴现/质押）分录作废：操作变量 entryids（逗号分隔的分录 id）指定的分录置为作废，并释放其票据。
 */
public abstract class AbstractApplyInvalidService implements ITmcBizOppService {

    private final Set<Long> entryIds = new HashSet<>();

    @Override
    public void setOperationVariable(Map<String, String> variables) {
        // Blank pieces are skipped and the others trimmed, so "12, ,34" gives ids 12 and 34.
        for (String id : variables.getOrDefault("entryids", "").split(",")) {
            if (!id.isBlank()) {
                entryIds.add(Long.valueOf(id.trim()));
            }
        }
    }

    @Override
    public void process(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            List<DynamicObject> invalided = new ArrayList<>();
            for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
                // Already void entries are skipped so their drafts are not released twice.
                if (entryIds.contains(entry.getLong("id")) && !entry.getBoolean("e_isinvalid")) {
                    entry.set("e_isinvalid", true);
                    invalided.add(entry);
                }
            }
            ApplyDraftHelper.releaseDrafts(bill.getLong("id"), invalided);
        }
        SaveServiceHelper.save(bills);
    }
}
