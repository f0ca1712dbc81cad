/*
 * Runs operations of bank draft statements (cdm_bankdrafts), the org and handler draft
 * inventories, and cheques on a fresh host per test. Each test lays rows with row(...), executes
 * one operation with run(...), and reads the stored state back through load, col and results.
 * assertRun ties the success ids and the refusal messages to the order of the ids run, so each
 * test fixes which bills pass, which are refused and what they hold afterwards.
 */
package kd.tmc.cdm.bankdrafts;

import static kd.tmc.cdm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class BankDraftsOpsTest {
    private static final String BD = "cdm_bankdrafts", CI = "cdm_chequeinventory", BI = "cdm_bussinessinventory",
            CP = "cdm_cheque_purch", RB = "cdm_receivablebill";

    @BeforeEach
    void setUp() {
        fresh();
        row("bos_org", 1, "number", "O1");
        row("bos_org", 2, "number", "O2");
        row("bos_user", 7);
        row("bos_user", 8);
        row("bd_accountbanks", 5, "number", "A5");
    }

    private static Map<String, Object> e(String no, String source) {
        return map("e_draftbillno", no, "e_datasource", source);
    }

    private static List<String> col(String entity, long id, String entry, String field) {
        return load(entity, id).getDynamicObjectCollection(entry).stream().map(r -> r.getString(field)).toList();
    }

    /**
     * Success ids must equal ok, in order. There must be exactly one message per refused bill,
     * each starting with its bill number and a colon, in the given order.
     */
    private static void assertRun(OperationResult r, List<Long> ok, String... refusedBillnos) {
        assertEquals(ok, r.getSuccessPkIds());
        assertEquals(refusedBillnos.length, r.getMessages().size(), r.getMessages().toString());
        for (int i = 0; i < refusedBillnos.length; i++) {
            assertTrue(r.getMessages().get(i).startsWith(refusedBillnos[i] + ": "), r.getMessages().toString());
        }
    }

    @Test
    void saveMarksManualEntriesAndRefusesDuplicates() {
        row(BD, 1, "billno", "S1", "bankdraftentry", List.of(e("A", null), e("B", "bei")));
        row(BD, 2, "billno", "S2", "bankdraftentry", List.of(e("A", null), e("A", null)));
        // S2 holds draft number A twice without ranges, so save refuses it while S1 succeeds.
        assertRun(run(BD, "save", 1, 2), List.of(1L), "S2");
        // Save fills a missing data source with manual and keeps bei. S2's entry stays null
        // because S2 was refused.
        assertEquals(List.of("manual", "bei"), col(BD, 1, "bankdraftentry", "e_datasource"));
        assertEquals(null, col(BD, 2, "bankdraftentry", "e_datasource").get(0));
    }

    @Test
    void saveNeedsNumbersButAllowsOneNumberInOtherRanges() {
        row(BD, 3, "billno", "S3", "bankdraftentry", List.of(e("", "import")));
        row(BD, 4, "billno", "S4", "bankdraftentry", List.of(map("e_draftbillno", "A", "e_subbillrange", "1-5"),
                map("e_draftbillno", "A", "e_subbillrange", "6-9")));
        // An empty draft number refuses S3. S4 saves with A twice because each entry has its own
        // sub-bill range.
        assertRun(run(BD, "save", 3, 4), List.of(4L), "S3");
    }

    @Test
    void deleteRefusesStatementHoldingBankEntries() {
        row(BD, 1, "billno", "S1", "bankdraftentry", List.of(e("A", "manual")));
        row(BD, 2, "billno", "S2", "bankdraftentry", List.of(e("B", "bei")));
        // An entry with source bei blocks delete: S2 is refused and stays stored, while S1, with
        // only a manual entry, is removed.
        assertRun(run(BD, "delete", 1, 2), List.of(1L), "S2");
        assertNull(load(BD, 1));
        assertNotNull(load(BD, 2));
    }

    @Test
    void queryReplacesBankEntriesWithTheBanksDraftsOfAccountAndDate() {
        row("bei_bankdraft", 31, "bankaccount", 5, "datadate", "2024-01-02", "draftbillno", "X1", "amount", 100);
        row("bei_bankdraft", 32, "bankaccount", 5, "datadate", "2024-01-03", "draftbillno", "X2", "amount", 5);
        row(BD, 1, "billno", "S1", "org", 1, "bankaccount", 5, "datadate", "2024-01-02",
                "bankdraftentry", List.of(e("M1", "manual"), e("OLD", "bei")));
        row(BD, 2, "billno", "S2", "org", 1, "datadate", "2024-01-02");
        row(BD, 3, "billno", "S3", "bankaccount", 5, "datadate", "2024-01-02");
        row(BD, 4, "billno", "S4", "org", 1, "bankaccount", 5);
        // S2 lacks an account, S3 an org and S4 a data date, so only S1 is queried.
        assertRun(run(BD, "querybeidrafts", 1, 2, 3, 4), List.of(1L), "S2", "S3", "S4");
        // The bei entry OLD is replaced by X1, the bank draft of account 5 on 2024-01-02. X2, of
        // the next day, is left out, and the manual M1 stays first.
        assertEquals(List.of("M1", "X1"), col(BD, 1, "bankdraftentry", "e_draftbillno"));
        assertEquals(List.of("manual", "bei"), col(BD, 1, "bankdraftentry", "e_datasource"));
        assertEquals(100, load(BD, 1).getDynamicObjectCollection("bankdraftentry").get(1).getBigDecimal("e_draftamount").intValue());
    }

    // Drafts of org 1 held by handler 7 (D1) and 8 (D2); D3 is another org's, D4 is endorsed, D6 payable.
    private void drafts() {
        row(RB, 11, "company", 1, "draftbillno", "D1", "amount", 100, "draftbillstatus", "registered", "handler", 7);
        row(RB, 12, "company", 1, "draftbillno", "D2", "amount", 200, "draftbillstatus", "registered", "handler", 8);
        row(RB, 13, "company", 2, "draftbillno", "D3", "amount", 300, "draftbillstatus", "registered", "handler", 7);
        row(RB, 14, "company", 1, "draftbillno", "D4", "amount", 400, "draftbillstatus", "endorsed", "handler", 7);
        row("cdm_payablebill", 15, "company", 1, "draftbillno", "D6", "amount", 5, "draftbillstatus", "registered");
    }

    private static Map<String, Object> c(String no, int amount) {
        return map("e_draftbillno", no, "e_amount", amount);
    }

    private static Map<String, Object> res(String no, String result, boolean generated) {
        return map("r_draftbillno", no, "r_result", result, "r_generated", generated, "r_amount", 50);
    }

    /**
     * Each result reads number:result:draft id:amount; an unlinked result shows id 0.
     */
    private static List<String> results(String entity, long id) {
        return load(entity, id).getDynamicObjectCollection("resultentry").stream().map(r -> r.getString("r_draftbillno")
                + ":" + r.getString("r_result") + ":" + r.getLong("r_draftbill.id") + ":" + r.getBigDecimal("r_amount").intValue()).toList();
    }

    @Test
    void auditComparesCountedDraftsWithTheOrgsDrafts() {
        drafts();
        row(CI, 1, "billno", "I1", "org", 1, "billstatus", "B", "entryentity", List.of(c("D1", 100), c("D5", 50)));
        assertRun(run(CI, "audit", 1), List.of(1L));
        assertEquals("C", load(CI, 1).getString("billstatus"));
        // Counted rows come first, in count order: D1 is same and linked to draft 11, and D5, with
        // no system draft, is missingsystem. D2, registered in org 1 but not counted, is added
        // last as missingcount. D3, D4 and the payable D6 do not appear.
        assertEquals(List.of("D1:same:11:100", "D5:missingsystem:0:50", "D2:missingcount:12:200"), results(CI, 1));
    }

    @Test
    void auditResultRuleCountsOnlyRegisteredReceivablesAndReplacesOldResults() {
        drafts();
        row(CI, 1, "billno", "I1", "org", 1, "billstatus", "B", "entryentity", List.of(c("D1", 90), c("D4", 400), c("D3", 300)),
                "resultentry", List.of(res("OLD", "same", false)));
        run(CI, "audit", 1);
        // D1 counted at 90 against 100 still reads same and keeps the counted amount. The endorsed
        // D4 and org 2's D3 are missingsystem, and the laid result OLD is gone.
        assertEquals(List.of("D1:same:11:90", "D4:missingsystem:0:400", "D3:missingsystem:0:300", "D2:missingcount:12:200"),
                results(CI, 1));
    }

    @Test
    void businessAuditComparesWithTheHandlersDrafts() {
        drafts();
        row(BI, 1, "billno", "I1", "org", 1, "billstatus", "B", "handler", 7, "entryentity", List.of(c("D5", 50)));
        assertRun(run(BI, "audit", 1), List.of(1L));
        assertEquals("C", load(BI, 1).getString("billstatus"));
        // Only handler 7's registered org-1 receivable, D1, is compared, so D2, of handler 8, is
        // not missingcount.
        assertEquals(List.of("D5:missingsystem:0:50", "D1:missingcount:11:100"), results(BI, 1));
    }

    private void unauditClearsResultsUnlessGenerated(String entity) {
        row(entity, 1, "billno", "I1", "org", 1, "billstatus", "C", "resultentry", List.of(res("D1", "same", false)));
        row(entity, 2, "billno", "I2", "org", 1, "billstatus", "C", "resultentry", List.of(res("D5", "missingsystem", true)));
        // I1's results were never generated, so it returns to status A with no results. I2 holds a
        // generated result, so it is refused and keeps status C and its result.
        assertRun(run(entity, "unaudit", 1, 2), List.of(1L), "I2");
        assertEquals("A", load(entity, 1).getString("billstatus"));
        assertEquals(List.of(), results(entity, 1));
        assertEquals("C", load(entity, 2).getString("billstatus"));
        assertEquals(1, results(entity, 2).size());
    }

    @Test
    void unauditInventory() {
        unauditClearsResultsUnlessGenerated(CI);
    }

    @Test
    void unauditBusinessInventory() {
        unauditClearsResultsUnlessGenerated(BI);
    }

    private void cancelVoids(String entity, String op) {
        row(entity, 1, "billno", "I1", "org", 1, "billstatus", "C");
        // The operation name differs per entity: cancelinventory for the org inventory, cancel for
        // the business one.
        assertRun(run(entity, op, 1), List.of(1L));
        assertTrue(load(entity, 1).getBoolean("cancelstatus"));
    }

    @Test
    void cancelInventory() {
        cancelVoids(CI, "cancelinventory");
    }

    @Test
    void cancelBusinessInventory() {
        cancelVoids(BI, "cancel");
    }

    @Test
    void deleteResultClearsResultsAndKeepsTheCount() {
        row(CI, 1, "billno", "I1", "org", 1, "entryentity", List.of(c("D1", 100)), "resultentry", List.of(res("D1", "same", false)));
        // Only the result entry is emptied; the counted rows stay.
        assertRun(run(CI, "deleteresult", 1), List.of(1L));
        assertEquals(List.of(), results(CI, 1));
        assertEquals(1, load(CI, 1).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void deleteBusinessInventoryRemovesIt() {
        row(BI, 1, "billno", "I1", "org", 1, "handler", 7, "resultentry", List.of(res("D1", "same", false)));
        assertRun(run(BI, "delete", 1), List.of(1L));
        assertNull(load(BI, 1));
    }

    @Test
    void genDraftsRegistersMissingDraftsOfAuditedInventoriesOnce() {
        row("cdm_billtype", 3, "number", "T3");
        row(CI, 1, "billno", "I1", "org", 1, "billstatus", "C",
                "entryentity", List.of(map("e_draftbillno", "D5", "e_amount", 50, "e_draftbilltype", 3), c("D1", 100)),
                "resultentry", List.of(res("D5", "missingsystem", false), res("D1", "same", false)));
        row(CI, 2, "billno", "I2", "org", 1, "billstatus", "A", "resultentry", List.of(res("D6", "missingsystem", false)));
        row(CI, 3, "billno", "I3", "org", 1, "billstatus", "C", "resultentry", List.of(res("D7", "missingsystem", true)));
        // I2 is not audited, and I3's only missingsystem result is already generated, so both are
        // refused. I1 yields a draft for D5 alone, since D1 is same.
        assertRun(run(CI, "gendrafts", 1, 2, 3), List.of(1L), "I2", "I3");
        List<DynamicObject> made = all(RB);
        assertEquals(1, made.size());
        DynamicObject d = made.get(0);
        // The new receivable carries D5, amount 50, company 1 from the inventory's org, type 3
        // from the count entry, status registered and rptype receivebill.
        assertEquals("D5:50:1:3:registered:receivebill", d.getString("draftbillno") + ":" + d.getBigDecimal("amount").intValue()
                + ":" + d.getLong("company.id") + ":" + d.getLong("draftbilltype.id") + ":" + d.getString("draftbillstatus")
                + ":" + d.getString("rptype"));
        List<DynamicObject> rs = load(CI, 1).getDynamicObjectCollection("resultentry");
        // D5's result is now generated and linked to the new draft, while D1's stays ungenerated.
        assertTrue(rs.get(0).getBoolean("r_generated"));
        assertEquals(d.getPkValue(), rs.get(0).getLong("r_draftbill.id"));
        assertFalse(rs.get(1).getBoolean("r_generated"));
    }

    @Test
    void chequeSaveRefusesANumberTakenInTheOrg() {
        row(CP, 1, "billno", "C1", "org", 1);
        assertRun(run(CP, "save", 1), List.of(1L));
        row(CP, 2, "billno", "C1", "org", 1);
        row(CP, 3, "billno", "C1", "org", 2);
        // C1 is already taken in org 1 by cheque 1, so cheque 2 is refused; cheque 3 saves the
        // same number in org 2.
        assertRun(run(CP, "save", 2, 3), List.of(3L), "C1");
    }

    @Test
    void chequeDeleteRefusesABatchHoldingUsedCheques() {
        row(CP, 1, "billno", "C1", "batchno", "B1", "chequestatus", "0");
        row(CP, 2, "billno", "C2", "batchno", "B1", "chequestatus", "1");
        row(CP, 3, "billno", "C3", "batchno", "B1", "chequestatus", "2");
        row(CP, 4, "billno", "C4", "batchno", "B2", "chequestatus", "0");
        // Cheque 1 is refused because its batch B1 also holds C2 with status 1 and C3 with status
        // 2, one message each, C2 first. Cheque 4, whose batch holds only status 0, is deleted.
        OperationResult r = run(CP, "delete", 1, 4);
        assertEquals(List.of(4L), r.getSuccessPkIds());
        assertNull(load(CP, 4));
        assertNotNull(load(CP, 1));
        assertEquals(2, r.getMessages().size());
        assertTrue(r.getMessages().get(0).contains("C2") && r.getMessages().get(1).contains("C3"), r.getMessages().toString());
    }
}
