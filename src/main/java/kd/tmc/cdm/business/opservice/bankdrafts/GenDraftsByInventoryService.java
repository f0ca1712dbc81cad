/*
 * Registers a receivable draft for every inventory result marked missing from the system that has
 * not been generated yet, then links the result to its new draft. Drafts of all bills are
 * collected first and saved in one call before the inventory bills are saved, so the results refer
 * to drafts that already exist. Each draft's bill type comes from the counted row with the same
 * draft number.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 盘点生成票据：为每条"系统缺失"且未生成的盘点结果登记一张应收票据，并标记已生成。
 */
public class GenDraftsByInventoryService implements ITmcBizOppService {
    @Override
    public void process(DynamicObject[] bills) {
        List<DynamicObject> drafts = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Maps counted rows by draft number; a repeated number keeps the last row.
            Map<String, DynamicObject> counted = new HashMap<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                counted.put(row.getString("e_draftbillno"), row);
            }
            for (DynamicObject result : bill.getDynamicObjectCollection("resultentry")) {
                // Skipping generated results keeps a second run from registering the same draft
                // twice.
                if (!InventoryServiceHelper.MISSING_SYSTEM.equals(result.getString("r_result"))
                        || result.getBoolean("r_generated")) {
                    continue;
                }
                String no = result.getString("r_draftbillno");
                DynamicObject draft = BusinessDataServiceHelper.newDynamicObject("cdm_receivablebill");
                draft.set("rptype", ReceivePayTypeEnum.RECEIVEBILL.getValue());
                draft.set("company", bill.get("org"));
                draft.set("draftbillno", no);
                draft.set("amount", result.getBigDecimal("r_amount"));
                draft.set("draftbilltype", counted.get(no).get("e_draftbilltype"));
                draft.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
                draft.set("billstatus", BillStatusEnum.SAVE.getValue());
                drafts.add(draft);
                result.set("r_generated", true);
                result.set("r_draftbill", draft);
            }
        }
        // 先保存票据取得 id，盘点结果才能关联到它
        SaveServiceHelper.save(drafts.toArray(new DynamicObject[0]));
        // Saving the bills persists the r_generated flags and r_draftbill links set above.
        SaveServiceHelper.save(bills);
    }
}
