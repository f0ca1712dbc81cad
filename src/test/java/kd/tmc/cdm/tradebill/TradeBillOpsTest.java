package kd.tmc.cdm.tradebill;

import static kd.tmc.cdm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Trade bill operations (credit, validators, draft handling) and the push to a pay bill. */
class TradeBillOpsTest {
    private static final String T = "cdm_drafttradebill";

    @BeforeEach
    void setUp() {
        fresh();
        row("bos_org", 100, "name", "Org");
        row("bd_supplier", 40, "name", "Supp");
        for (int id : new int[]{1, 2, 5}) {
            row("bd_settlementtype", id);
        }
        row("cdm_billtype", 10, "settlementtype", "bank");
        row("cdm_billtype", 11, "settlementtype", "business");
        row("cdm_billtype", 12, "settlementtype", "check");
        row("cdm_billtype", 13, "settlementtype", "bank", "settlementtypebd", List.of(map("fbasedataid", 5)));
        draft("cdm_receivablebill", 21, 10, "registered");
        draft("cdm_payablebill", 22, 11, "endorsed");
        row("cfm_creditlimit", 30, "amount", 1000);
    }

    private static void draft(String entity, long id, long type, String status) {
        // A draft's amount is twice its id, so drafts 21 and 22 carry 42 and 44, as the push test
        // expects.
        row(entity, id, "draftbillno", "D" + id, "amount", id * 2, "draftbilltype", type, "draftbillstatus", status);
    }

    /** Trade bill T<id> of org 100, amount 150, on drafts 21 and 22 unless pairs say otherwise. */
    private static void bill(long id, Object... pairs) {
        List<Object> all = new ArrayList<>(List.of("billno", "T" + id, "billstatus", "A", "company", 100, "amount", 150,
                "entrys", entrys(21, 22)));
        // Extra pairs come after the defaults, so tests pass entrys or amount again to replace the
        // default.
        all.addAll(Arrays.asList(pairs));
        row(T, id, all.toArray());
    }

    private static List<Map<String, Object>> entrys(long... drafts) {
        // One entry per draft id, in the given order; the push reads the first entry's draft.
        return Arrays.stream(drafts).mapToObj(d -> map("draftbill", d)).toList();
    }

    private static BigDecimal used() {
        return load("cfm_creditlimit", 30).getBigDecimal("usedamount");
    }

    private static String status(String entity, long id) {
        // Trade bills keep their state in billstatus, drafts in draftbillstatus.
        return load(entity, id).getString(T.equals(entity) ? "billstatus" : "draftbillstatus");
    }

    @Test
    void submitOccupiesTheBillsCredit() {
        bill(1, "creditlimit", 30);
        assertEquals(List.of(1L), run(T, "submit", 1L).getSuccessPkIds());
        assertEquals("B", status(T, 1));
        assertEquals(0, used().compareTo(new BigDecimal(150)));
        DynamicObject occupy = all("cfm_creditoccupy").get(0);
        assertEquals(1L, occupy.getLong("sourcebillid"));
        assertEquals(0, occupy.getBigDecimal("amount").compareTo(new BigDecimal(150)));
    }

    @Test
    void creditRules() {
        // no credit line chosen: submitted without occupation
        bill(3);
        assertEquals(List.of(3L), run(T, "submit", 3L).getSuccessPkIds());
        assertTrue(all("cfm_creditoccupy").isEmpty());
        // the line has 850 left after T1: the whole run is rolled back with the line's message
        bill(1, "creditlimit", 30);
        bill(2, "creditlimit", 30, "amount", 900);
        OperationResult result = run(T, "submit", 1L, 2L);
        assertTrue(result.getSuccessPkIds().isEmpty());
        // After T1's 150 the line has 1000 - 150 = 850 left, below T2's 900, so the message quotes
        // 850.
        assertTrue(result.getMessages().get(0).contains("850"), result.getMessages().toString());
        // T1 fit the line, yet it is back at A and nothing stays used or occupied.
        assertEquals("A", status(T, 1));
        assertEquals(0, used().signum());
        assertTrue(all("cfm_creditoccupy").isEmpty());
    }

    @Test
    void unsubmitReleasesCreditAndRefusesUnsubmittedOrPushedBills() {
        bill(1, "creditlimit", 30);
        bill(2);
        // T3 starts submitted and is pushed to a pay bill before the unsubmit run.
        bill(3, "billstatus", "B");
        run(T, "submit", 1L);
        run(T, "pushandsave", 3L);
        OperationResult result = run(T, "unsubmit", 1L, 2L, 3L);
        // Only T1 is unsubmitted, releasing its 150; T2 was never submitted and T3 has a pay bill,
        // so both are refused.
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(2, result.getMessages().size());
        assertTrue(result.getMessages().get(0).startsWith("T2: "));
        assertTrue(result.getMessages().get(1).startsWith("T3: "));
        assertEquals("A", status(T, 1));
        assertEquals("B", status(T, 3));
        assertEquals(0, used().signum());
        assertTrue(all("cfm_creditoccupy").isEmpty());
    }

    @Test
    void discountCustomChecksDiscountBills() {
        String d = "2024-03-01";
        bill(1, "tradetype", "discount", "discountdate", d, "discountrate", 2.5, "entrys", entrys(21));
        bill(2, "tradetype", "discount", "discountdate", d, "discountrate", 2.5); // draft 22 is endorsed
        bill(3, "tradetype", "discount", "discountdate", d, "entrys", entrys(21));
        bill(4, "tradetype", "discount", "discountrate", 2.5, "entrys", entrys(21));
        bill(5, "tradetype", "endorse");
        // T1 is valid; T2's draft 22 is endorsed, T3 has no rate and T4 no discount date, so those
        // three are refused, while the endorse bill T5 passes.
        OperationResult result = run(T, "discountcustom", 1L, 2L, 3L, 4L, 5L);
        assertEquals(List.of(1L, 5L), result.getSuccessPkIds());
        // The text before the first colon of each message is the bill number.
        assertEquals(List.of("T2", "T3", "T4"), result.getMessages().stream().map(m -> m.split(":")[0]).toList());
    }

    @ParameterizedTest
    @CsvSource({"drawbillfail,registered", "drawcollect,collected", "drawdiscount,discounted", "drawpayoff,payoffed"})
    void drawOperationsSetTheDraftsStatus(String op, String expected) {
        // Draft 23 is a pledged receivable draft; the bill lists it with payable draft 22, while
        // draft 21 stays out.
        draft("cdm_receivablebill", 23, 10, "pledged");
        bill(1, "entrys", entrys(22, 23));
        assertEquals(List.of(1L), run(T, op, 1L).getSuccessPkIds());
        assertEquals(expected, status("cdm_payablebill", 22));
        // Both listed drafts get the operation's status whichever entity holds them; draft 21
        // keeps registered.
        assertEquals(expected, status("cdm_receivablebill", 23));
        assertEquals("registered", status("cdm_receivablebill", 21));
    }

    @Test
    void payInterestSplitsTheInterestOverTheDrafts() {
        // Draft 22 is written with paidinterest 1, so the test shows the new share is added to
        // what was already paid.
        row("cdm_payablebill", 22, "draftbillno", "D22", "paidinterest", 1);
        bill(1, "interest", 100.01);
        assertEquals(List.of(1L), run(T, "drawpayinterest", 1L).getSuccessPkIds());
        assertEquals(new BigDecimal("50.00"), load("cdm_receivablebill", 21).getBigDecimal("paidinterest"));
        // Interest 100.01 over two drafts: draft 21 gets 50.00, and draft 22 gets the remaining
        // 50.01 on top of its 1, making 51.01.
        assertEquals(0, load("cdm_payablebill", 22).getBigDecimal("paidinterest").compareTo(new BigDecimal("51.01")));
    }

    @Test
    void pushFillsThePayBill() {
        bill(1, "payeetypetext", "bd_supplier", "beendorsor", 40);
        assertEquals(List.of(1L), run(T, "pushandsave", 1L).getSuccessPkIds());
        DynamicObject pay = all("cas_paybill").get(0);
        assertEquals(1L, pay.getLong("sourcebillid"));
        assertEquals("D", pay.getString("billstatus"));
        // Settlement type 1 comes from draft 21's bank-kind type 10, and the supplier endorsee
        // gives payee 40 and its name.
        assertEquals(1L, pay.getLong("settletype.id"));
        assertEquals(40L, pay.getLong("payee"));
        assertEquals("Supp", pay.getString("payeename"));
        assertEquals(List.of(21L, 22L), pay.getDynamicObjectCollection("draftbill").stream()
                .map(r -> r.getLong("fbasedataid.id")).toList());
        // Each draft adds an info row with its number and amount, 42 and 44 from setUp.
        assertEquals(List.of("D21:42", "D22:44"), pay.getDynamicObjectCollection("cas_draftinfo").stream()
                .map(r -> r.getString("draftbillno") + ":" + r.getBigDecimal("draftamount").intValue()).toList());
    }

    @Test
    void pushSettlementTypeFromTheFirstDraftsBillType() {
        draft("cdm_receivablebill", 23, 13, "registered");
        draft("cdm_receivablebill", 24, 12, "registered");
        bill(1, "entrys", entrys(22, 21));
        bill(2, "entrys", entrys(23, 21));
        bill(3, "entrys", entrys(24, 21));
        List<DynamicObject> pays = push(T, "cas_paybill", Map.of(), 1L, 2L, 3L);
        // The first entry decides: draft 22's business type gives 2, draft 23's listed settlement
        // type gives 5, and draft 24's check type gives none, read as 0.
        assertEquals(List.of(2L, 5L, 0L), pays.stream().map(p -> p.getLong("settletype.id")).toList());
        assertNull(pays.get(2).get("payee")); // no endorsee
    }
}
