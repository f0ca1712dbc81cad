/*
 * Refreshes each bill's bankdraftentry rows from the bank. Rows sourced from bei are dropped and
 * replaced by the drafts the bank reports for the bill's bank account and data date, while manual
 * rows stay. Repeating the query therefore replaces the bank rows rather than duplicating them.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.outside.BankInterface;

/**
 * 企业存票查询：银行在该账户、该数据日期持有的票据替换单据中来自银企（bei）的分录。
 */
public class QueryBankDraftsService implements ITmcBizOppService {
    private static final String BEI = "bei";

    @Override
    public void process(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("bankdraftentry");
            entries.removeIf(entry -> BEI.equals(entry.getString("e_datasource")));
            for (DynamicObject draft : BankInterface.queryDrafts(bill.getLong("bankaccount.id"), bill.getDate("datadate"))) {
                DynamicObject entry = entries.addNew();
                entry.set("e_draftbillno", draft.getString("draftbillno"));
                entry.set("e_draftamount", draft.getBigDecimal("amount"));
                entry.set("e_subbillrange", draft.getString("subbillrange"));
                entry.set("e_datasource", BEI);
            }
        }
        // All bills are saved together after every query has run.
        SaveServiceHelper.save(bills);
    }
}
