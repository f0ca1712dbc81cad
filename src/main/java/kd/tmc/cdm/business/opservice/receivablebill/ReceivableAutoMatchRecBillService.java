/*
 * For each receivable draft, finds a receipt bill of the same org with no linked draft whose
 * actual amount equals the draft amount. It links the draft in both the draftbill field and the
 * draft info entries, then saves that receipt bill at once.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 应收票据自动匹配收款单：关联同一组织、同金额且尚未关联票据的收款单。
 */
public class ReceivableAutoMatchRecBillService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] bills) {
        for (DynamicObject draft : bills) {
            DynamicObject recBill = BusinessDataServiceHelper.loadSingle("cas_recbill", "draftbill,cas_draftinfo",
                    new QFilter[]{new QFilter("org", "=", draft.getLong("company.id")),
                            new QFilter("actrecamt", "=", draft.getBigDecimal("amount")),
                            new QFilter("draftbill", "is null", null)});
            // Drafts with no matching receipt bill are skipped without any message.
            if (recBill == null) {
                continue;
            }
            // draftbill holds multiple base data, so a row is added with the draft as fbasedataid.
            recBill.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", draft);
            CasHelper.addCasRecDraftInfoEntry(recBill.getDynamicObjectCollection("cas_draftinfo"), new DynamicObject[]{draft});
            // 逐张保存，后续票据不会再匹配到已关联的收款单
            SaveServiceHelper.save(new DynamicObject[]{recBill});
        }
    }
}
