/*
 * Runs the receivable draft operations through run and checks the results, the messages, and the
 * stored receipt bills and drafts. A refused draft yields a message starting with its bill number,
 * such as RB-2:, while successful ids appear in getSuccessPkIds. setUp writes org 100, settlement
 * types, and bill type 10 with a six-month default term; draft writes an audited draft of org 100
 * for 1000. Each test adds the receipt bills, rules and users its operation needs, and the trade
 * test calls the host's operations directly with its own OperateOption.
 */
package kd.tmc.cdm.receivablebill;

import static kd.tmc.cdm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

/** The receivable drafts' plain operations: generate, match, unlink, update, e-draft notice, auto trades. */
class ReceivableBillOpsTest {
    private static final String RB = "cdm_receivablebill";
    private static final String REC = "cas_recbill";

    @BeforeEach
    void setUp() {
        fresh();
        row("bos_org", 100, "name", "总公司");
        row("bd_settlementtype", 1, "name", "银行承兑汇票");
        row("bd_settlementtype", 2, "name", "商业承兑汇票");
        row("cdm_billtype", 10, "settlementtype", "bank", "defaulttime", 6, "defaultunit", "month");
    }

    /** An audited receivable draft of org 100 for 1000, overridden by the pairs. */
    private static void draft(long id, Object... pairs) {
        // billstatus C marks the draft audited; tests pass billstatus A for one that is not.
        row(RB, id, Stream.concat(Stream.of("billno", "RB-" + id, "draftbillno", "DN-" + id, "amount", 1000,
                "company", 100, "draftbilltype", 10, "rptype", "receivebill", "billstatus", "C"), Stream.of(pairs)).toArray());
    }

    private static List<Long> draftIds(DynamicObject recBill) {
        // Ids of the drafts listed in a receipt bill's draftbill collection, in stored order.
        return recBill.getDynamicObjectCollection("draftbill").stream().map(r -> r.getLong("fbasedataid")).toList();
    }

    @Test
    void autoGenRecBillPushesWithTheRuleValues() {
        row("cas_receivingbilltype", 700, "ispartreceivable", true);
        row("cas_fundflowitem", 600);
        // The genrecbill entry supplies settlement type 2, receiving type 700, the explanation and
        // fund flow item 600 that the pushed bill must carry; the noticeclaim entry stands beside
        // it in the same rule.
        row("cdm_recbillnoticerule", 500, "org", 100, "enable", true, "entryentity", List.of(
                map("e_handlescheme", "noticeclaim", "e_savenotifi_TAG", "{\"userids\":[11]}"),
                map("e_handlescheme", "genrecbill", "e_settletype", 2, "e_receivingtype", 700, "e_explain", "生单说明",
                        "e_fundflowitem", 600)));
        draft(1);
        // Draft 2 is not audited and is refused.
        draft(2, "billstatus", "A");
        // another org's draft, with no rule and no draft type: its push fails
        draft(3, "company", 200, "draftbilltype", null);
        OperationResult result = run(RB, "autogenrecbill", 1L, 2L, 3L);
        // Only draft 1 succeeds, and the refusals are reported in draft order.
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertTrue(result.getMessages().get(0).startsWith("RB-2: "));
        assertTrue(result.getMessages().get(1).startsWith("RB-3: "), result.getMessages().toString());
        DynamicObject rec = all(REC).get(0);
        assertEquals(1, all(REC).size());
        assertEquals(600L, rec.getDynamicObjectCollection("entry").get(0).getLong("e_fundflowitem.id"));
        assertEquals(List.of(1L), draftIds(rec));
        // Rule values win: settlement type 2 over the bill type's 1, and receiving type 700, a
        // part-receivable type, gives SalesRec.
        assertEquals(2L, rec.getLong("settletype.id"));
        assertEquals("生单说明", rec.getString("txt_description"));
        assertEquals("SalesRec", rec.getString("biztype"));
        assertEquals("A", rec.getString("billstatus"));
        // a second run refuses the draft that now has a receipt bill
        assertTrue(run(RB, "autogenrecbill", 1L).getSuccessPkIds().isEmpty());
    }

    @Test
    void autoMatchLinksAFreeReceiptBillOfSameOrgAndAmount() {
        row("bos_org", 200, "name", "分公司");
        // 799 has the right amount but org 200, 800 has the right org but 500, 801 is already
        // linked to draft 2, and only 802 is free.
        row(REC, 799, "org", 200, "actrecamt", 1000);
        row(REC, 800, "org", 100, "actrecamt", 500);
        row(REC, 801, "org", 100, "actrecamt", 1000, "draftbill", List.of(map("fbasedataid", 2)));
        row(REC, 802, "org", 100, "actrecamt", 1000);
        draft(1);
        draft(2);
        draft(3);
        OperationResult result = run(RB, "automatchrecbill", 1L, 2L, 3L);
        // Draft 2, already on 801, is refused; draft 3 still succeeds though it links to nothing.
        assertEquals(List.of(1L, 3L), result.getSuccessPkIds());
        assertTrue(result.getMessages().get(0).startsWith("RB-2: "));
        assertEquals(List.of(), draftIds(load(REC, 799)));
        assertEquals(List.of(), draftIds(load(REC, 800)));
        assertEquals(List.of(2L), draftIds(load(REC, 801)));
        // draft 3 finds no free receipt bill left
        DynamicObject rec = load(REC, 802);
        assertEquals(List.of(1L), draftIds(rec));
        // Linking also adds a cas_draftinfo row carrying the draft number.
        assertEquals("DN-1", rec.getDynamicObjectCollection("cas_draftinfo").get(0).getString("draftbillno"));
    }

    @Test
    void cancelRecBillRemovesOnlyTheDraftFromItsReceiptBill() {
        // Receipt bill 800 lists drafts 1 and 3 in both collections; draft 2 is on no receipt bill
        // and is refused.
        row(REC, 800, "org", 100, "draftbill", List.of(map("fbasedataid", 1), map("fbasedataid", 3)),
                "cas_draftinfo", List.of(map("draftbill", 1), map("draftbill", 3)));
        draft(1);
        draft(2);
        draft(3);
        OperationResult result = run(RB, "cancelrecbill", 1L, 2L);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertTrue(result.getMessages().get(0).startsWith("RB-2: "));
        DynamicObject rec = load(REC, 800);
        // Only draft 1 is taken out, from draftbill and cas_draftinfo alike, and 3 remains.
        assertEquals(List.of(3L), draftIds(rec));
        assertEquals(List.of(3L), rec.getDynamicObjectCollection("cas_draftinfo").stream()
                .map(r -> r.getLong("draftbill")).toList());
    }

    @Test
    void dataUpdateFillsOnlyAMissingExpiryDate() {
        draft(1, "issuedate", "2026-01-10");
        draft(2, "issuedate", "2026-01-10", "draftbillexpiredate", "2026-03-01");
        assertEquals(List.of(1L, 2L), run(RB, "dataupdate", 1L, 2L).getSuccessPkIds());
        // Issue date 2026-01-10 plus bill type 10's six months gives 2026-07-10; draft 2's own
        // 2026-03-01 is kept.
        assertEquals(DynamicObject.toDate("2026-07-10"), load(RB, 1).getDate("draftbillexpiredate"));
        assertEquals(DynamicObject.toDate("2026-03-01"), load(RB, 2).getDate("draftbillexpiredate"));
    }

    @Test
    void noticeFromEleMessagesTheRuleUsersAboutElectronicDrafts() {
        // The rule names user 11 and role 7; perm_userrole maps role 7 to user 12, so the message
        // goes to both.
        row("cdm_elenoticerule", 600, "org", 100, "enable", true, "e_savenotifi_TAG", "{\"userids\":[11],\"roleids\":[7]}");
        row("perm_userrole", 601, "role", "7", "user", 12);
        draft(1, "isfromele", true);
        draft(2);
        run(RB, "noticefromele", 1L, 2L);
        // One message covers the run and names only draft 1, the draft flagged isfromele.
        assertEquals(1, sent().size());
        assertEquals(Set.of(11L, 12L), Set.copyOf(sent().get(0).getUserIds()));
        assertTrue(sent().get(0).getContent().contains("DN-1"));
        assertFalse(sent().get(0).getContent().contains("DN-2"));
    }

    @ParameterizedTest
    @CsvSource({"autocollect,tradeType,collect,collected", "autorlspledge,tradeType,rlspledge,registered",
            "autounguarantee,biztype,unguarantee,pledged"})
    void autoTradeRefusesPayableDraftsAndDoesTheTrade(String op, String key, String value, String status) {
        // Draft 1 is a pledged receivable draft with a guarantee; draft 2 is the same but payable.
        draft(1, "draftbillstatus", "pledged", "guarantee", ",2,");
        draft(2, "rptype", "paybill", "draftbillstatus", "pledged", "guarantee", ",2,");
        // The option is created here and passed in, so the test can read afterwards the variable
        // the operation sets on it.
        OperateOption option = OperateOption.create();
        OperationResult result = Host.get().operations().execute(RB, op, new Object[]{1L, 2L}, option);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(1, result.getMessages().size());
        assertTrue(result.getMessages().get(0).startsWith("RB-2: "));
        // Each operation sets its variable: tradeType to collect or rlspledge, or biztype to
        // unguarantee.
        assertEquals(value, option.getVariableValue(key));
        assertEquals(status, load(RB, 1).getString("draftbillstatus"));
        // Draft 1 moves to the row's status and loses its guarantee only on unguarantee; payable
        // draft 2 keeps both.
        assertEquals("unguarantee".equals(value) ? null : ",2,", load(RB, 1).getString("guarantee"));
        assertEquals("pledged", load(RB, 2).getString("draftbillstatus"));
        assertEquals(",2,", load(RB, 2).getString("guarantee"));
    }
}
