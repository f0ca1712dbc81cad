/*
 * Detaches the processed drafts from receipt bills. It loads each cas_recbill that names any of
 * their ids in the draftbill multi-select or in the cas_draftinfo entry, removes those rows, and
 * saves all loaded receipt bills together.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 应收票据取消关联收款单：从引用票据的收款单中移除该票据（票据多选行及票据信息分录）。
 */
public class ReceivableCancelRecBillService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] bills) {
        // The ids are collected once and reused in the query and in both removals.
        Set<Long> draftIds = Arrays.stream(bills).map(b -> b.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill", "draftbill,cas_draftinfo",
                new QFilter[]{new QFilter("draftbill", "in", draftIds).or("cas_draftinfo.draftbill", "in", draftIds)});
        for (DynamicObject recBill : recBills) {
            // Multi-select rows keep the draft id in fbasedataid, while entry rows keep it in
            // draftbill.
            recBill.getDynamicObjectCollection("draftbill").removeIf(row -> draftIds.contains(row.getLong("fbasedataid")));
            recBill.getDynamicObjectCollection("cas_draftinfo").removeIf(row -> draftIds.contains(row.getLong("draftbill")));
        }
        SaveServiceHelper.save(recBills);
    }
}
