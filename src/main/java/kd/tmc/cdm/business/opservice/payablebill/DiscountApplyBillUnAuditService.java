/*
 * On unaudit of a discount application, unlocks the drafts of each entry that is not void through
 * the shared release helper, freeing them for other business. The helper saves the drafts, not the
 * application.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 贴现申请单-取消审核：释放未作废分录的票据，可再办理其他业务（单据状态由平台置为暂存）。
 */
public class DiscountApplyBillUnAuditService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            List<DynamicObject> entries = new ArrayList<>();
            for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
                // 已作废分录的票据在作废时已释放
                if (!entry.getBoolean("e_isinvalid")) {
                    entries.add(entry);
                }
            }
            ApplyDraftHelper.releaseDrafts(bill.getLong("id"), entries);
        }
    }
}
