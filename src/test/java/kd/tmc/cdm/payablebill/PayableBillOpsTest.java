/*
 * Runs operations on discount and pledge applications and on payable drafts, and checks credit
 * use, locks, statuses and option variables. setUp seeds org 100 and credit limit 50 with amount
 * 1000 and nothing used. apply builds an application whose entries lock drafts. locked and used
 * read that state back. draft builds a payable with a status, a guarantee and an expiry relative
 * to today. runWith passes an OperateOption the test keeps, so it can read variables the operation
 * sets on it.
 */
package kd.tmc.cdm.payablebill;

import static kd.tmc.cdm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

/** Discount/pledge applications (credit, unaudit, entry voiding) and payable-draft operations. */
class PayableBillOpsTest {
    private static final String DISCOUNT = "cdm_discountapply";
    private static final String PAYABLE = "cdm_payablebill";

    @BeforeEach
    void setUp() {
        fresh();
        row("bos_org", 100, "number", "o1");
        row("cfm_creditlimit", 50, "amount", 1000, "usedamount", 0);
    }

    /** An application with entries 11, 12 (drafts 201, 202 locked by it) and 13 (voided; draft 203 now locked by 8). */
    private static void apply(String entity, long id, String status) {
        row(entity, id, "billno", "A" + id, "billstatus", status, "company", 100, "entrys", List.of(
                map("id", 11L, "draftbill", 201), map("id", 12L, "draftbill", 202),
                map("id", 13L, "draftbill", 203, "e_isinvalid", true)));
        for (long d = 201; d <= 203; d++) {
            // Drafts 201 and 202 are locked by the application itself; draft 203 is locked by bill
            // 8.
            row(PAYABLE, d, "billno", "P" + d, "islocked", true, "lockbillid", d == 203 ? 8L : id);
        }
    }

    private static boolean locked(long draft) {
        return load(PAYABLE, draft).getBoolean("islocked");
    }

    private static BigDecimal used() {
        return load("cfm_creditlimit", 50).getBigDecimal("usedamount");
    }

    private static void draft(long id, String status, int dueInDays) {
        row(PAYABLE, id, "billno", "P" + id, "draftbillstatus", status, "guarantee", ",2,",
                "draftbillexpiredate", LocalDate.now().plusDays(dueInDays).toString());
    }

    private static OperationResult runWith(OperateOption option, String op, Object... ids) {
        return Host.get().operations().execute(PAYABLE, op, ids, option);
    }

    @Test
    void submitOccupiesCreditOfBillsWithALine() {
        // A1 has 600 against limit 50. A3 has 700 but no credit limit, so it passes without
        // occupying anything.
        row(DISCOUNT, 1, "billno", "A1", "billstatus", "A", "amount", 600, "creditlimit", 50);
        // already submitted: refused, occupies nothing
        row(DISCOUNT, 2, "billno", "A2", "billstatus", "B", "amount", 100, "creditlimit", 50);
        row(DISCOUNT, 3, "billno", "A3", "billstatus", "A", "amount", 700);
        OperationResult r = run(DISCOUNT, "submit", 1L, 2L, 3L);
        assertEquals(List.of(1L, 3L), r.getSuccessPkIds());
        assertTrue(r.getMessages().get(0).startsWith("A2: "));
        assertEquals("B", load(DISCOUNT, 1).getString("billstatus"));
        // Only A1's 600 is counted against the 1000 limit.
        assertEquals(0, used().compareTo(new BigDecimal(600)));
        assertEquals(1, all("cfm_creditoccupy").size());
        assertEquals(1L, all("cfm_creditoccupy").get(0).getLong("sourcebillid"));
    }

    @Test
    void submitBeyondTheLineRollsBackEveryBill() {
        // 600 + 500 = 1100 exceeds the limit of 1000, so the whole batch fails and nothing is
        // written.
        row(DISCOUNT, 1, "billno", "A1", "billstatus", "A", "amount", 600, "creditlimit", 50);
        row(DISCOUNT, 2, "billno", "A2", "billstatus", "A", "amount", 500, "creditlimit", 50);
        OperationResult r = run(DISCOUNT, "submit", 1L, 2L);
        assertTrue(r.getSuccessPkIds().isEmpty());
        // The expected refusal text is the credit-shortage message.
        assertTrue(r.getMessages().get(0).contains("授信额度不足"));
        assertEquals(0, used().signum());
        assertTrue(all("cfm_creditoccupy").isEmpty());
        assertEquals("A", load(DISCOUNT, 1).getString("billstatus"));
    }

    @Test
    void unsubmitReleasesOnlyItsOwnOccupation() {
        row(DISCOUNT, 1, "billno", "A1", "billstatus", "B", "amount", 600, "creditlimit", 50);
        // This replaces the seeded limit with 700 used: 600 from bill 1 (occupation 70) plus 100
        // from bill 9 (occupation 71).
        row("cfm_creditlimit", 50, "amount", 1000, "usedamount", 700);
        row("cfm_creditoccupy", 70, "creditlimit", 50, "sourcebillid", 1, "amount", 600);
        row("cfm_creditoccupy", 71, "creditlimit", 50, "sourcebillid", 9, "amount", 100);
        assertEquals(List.of(1L), run(DISCOUNT, "unsubmit", 1L).getSuccessPkIds());
        assertEquals("A", load(DISCOUNT, 1).getString("billstatus"));
        // 700 - 600 = 100; only bill 1's occupation is removed.
        assertEquals(0, used().compareTo(new BigDecimal(100)));
        assertEquals(71L, all("cfm_creditoccupy").get(0).getLong("id"));
        assertEquals(1, all("cfm_creditoccupy").size());
    }

    @Test
    void unauditReleasesDraftsOfLiveEntriesUnlessATradeBillExists() {
        // Application 2 has a trade bill (30) that quotes it as its source, so it is refused and
        // stays at C.
        apply(DISCOUNT, 1, "C");
        row(DISCOUNT, 2, "billno", "A2", "billstatus", "C");
        row("cdm_drafttradebill", 30, "billno", "T1", "sourcebillid", 2);
        OperationResult r = run(DISCOUNT, "unaudit", 1L, 2L);
        assertEquals(List.of(1L), r.getSuccessPkIds());
        assertTrue(r.getMessages().get(0).startsWith("A2: "));
        assertEquals("A", load(DISCOUNT, 1).getString("billstatus"));
        assertEquals("C", load(DISCOUNT, 2).getString("billstatus"));
        assertFalse(locked(201) || locked(202));
        // Entry 13 was already void, so draft 203 keeps the lock held by bill 8.
        assertTrue(locked(203));
    }

    @Test
    void discountInvalidEntryVoidsChosenRowsAndFreesTheirDrafts() {
        apply(DISCOUNT, 1, "C");
        // Draft 202 is rewritten so that application 9 holds its lock.
        row(PAYABLE, 202, "billno", "P202", "islocked", true, "lockbillid", 9L);
        // The ids of the entries to void are passed as one comma-separated option value.
        assertEquals(List.of(1L), run(DISCOUNT, "invalidentry", Map.of("entryids", "11,12,13"), 1L).getSuccessPkIds());
        var entries = load(DISCOUNT, 1).getDynamicObjectCollection("entrys");
        assertTrue(entries.get(0).getBoolean("e_isinvalid") && entries.get(1).getBoolean("e_isinvalid"));
        assertFalse(locked(201));
        // a draft that another application holds, and an entry voided before, keep their locks
        assertTrue(locked(202) && locked(203));
    }

    @Test
    void pledgeInvalidEntryVoidsChosenRowsAndFreesTheirDrafts() {
        apply("cdm_pledgeapply", 1, "C");
        // Only entry 12 is voided, so only draft 202 loses its lock.
        run("cdm_pledgeapply", "invalidentry", Map.of("entryids", "12"), 1L);
        assertTrue(load("cdm_pledgeapply", 1).getDynamicObjectCollection("entrys").get(1).getBoolean("e_isinvalid"));
        assertFalse(locked(202));
        assertTrue(locked(201));
    }

    @Test
    void tradeRefundOnlyForEndorsedDrafts() {
        // Only the endorsed draft may be refunded; the registered one is refused with its bill
        // number prefix.
        row(PAYABLE, 1, "billno", "P1", "draftbillstatus", "endorsed");
        row(PAYABLE, 2, "billno", "P2", "draftbillstatus", "registered");
        OperationResult r = run(PAYABLE, "traderefund", 1L, 2L);
        assertEquals(List.of(1L), r.getSuccessPkIds());
        assertEquals(1, r.getMessages().size());
        assertTrue(r.getMessages().get(0).startsWith("P2: "));
    }

    @Test
    void autoPayOffTakesDueRegisteredDraftsAndMarksTheOption() {
        // Draft 1 expired yesterday; draft 2 is due tomorrow and is refused.
        draft(1, "registered", -1);
        draft(2, "registered", 1);
        OperateOption option = OperateOption.create();
        OperationResult r = runWith(option, "autopayoff", 1L, 2L);
        assertEquals(List.of(1L), r.getSuccessPkIds());
        assertTrue(r.getMessages().get(0).startsWith("P2: "));
        assertEquals("payoffed", load(PAYABLE, 1).getString("draftbillstatus"));
        assertEquals("registered", load(PAYABLE, 2).getString("draftbillstatus"));
        // The operation records its trade type and auto flag on the caller's option.
        assertEquals("payoff", option.getVariableValue("tradeType"));
        assertEquals("y", option.getVariableValue("isfromauto"));
    }

    @Test
    void autoUnGuaranteeRefusesDraftsNotRegisteredAndEndsTheGuarantee() {
        // Draft 3 has expired but is already paid off, so it is refused and keeps its guarantee.
        draft(1, "registered", -1);
        draft(3, "payoffed", -1);
        OperateOption option = OperateOption.create();
        OperationResult r = runWith(option, "autounguarantee", 1L, 3L);
        assertEquals(List.of(1L), r.getSuccessPkIds());
        assertTrue(r.getMessages().get(0).startsWith("P3: "));
        assertEquals("unguarantee", option.getVariableValue("biztype"));
        // Ending the guarantee clears the field to null.
        assertNull(load(PAYABLE, 1).get("guarantee"));
        assertEquals(",2,", load(PAYABLE, 3).getString("guarantee"));
        // Unlike autopayoff, this path sets no auto flag.
        assertFalse(option.containsVariable("isfromauto"));
    }

    @Test
    void payOffIsDueOnItsExpiryDayAndNeedsADate() {
        // Draft 4 expires today and counts as due; draft 5 has no expiry date and is refused.
        draft(4, "registered", 0);
        row(PAYABLE, 5, "billno", "P5", "draftbillstatus", "registered");
        OperationResult r = run(PAYABLE, "autopayoff", 4L, 5L);
        assertEquals(List.of(4L), r.getSuccessPkIds());
        assertTrue(r.getMessages().get(0).startsWith("P5: "));
    }
}
