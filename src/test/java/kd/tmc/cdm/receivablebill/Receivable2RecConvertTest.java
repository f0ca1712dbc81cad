/*
 * Checks how a receivable draft is converted into a receipt bill, both on a plain push and when
 * the push carries the genrecbill rule values. setUp writes the orgs, settlement types, bill
 * types, customers, bank and receiving-bill types that the conversion looks up, plus draft 1. Each
 * test pushes through push1 or gen, which reload the saved cas_recbill so that assertions read
 * stored values. gen is push1 with fromGenRecBill set, and the tests compare the two paths, for
 * example status D on a plain push against A from the rule.
 */
package kd.tmc.cdm.receivablebill;

import static kd.tmc.cdm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** Receivable draft → receipt bill push (Receivable2RecConvertPlugin), plain and from a genrecbill rule. */
class Receivable2RecConvertTest {
    private static final String RB = "cdm_receivablebill";

    @BeforeEach
    void setUp() {
        fresh();
        row("bos_org", 100, "name", "总公司");
        row("bd_settlementtype", 1, "name", "银行承兑汇票");
        row("bd_settlementtype", 2, "name", "商业承兑汇票");
        row("cdm_billtype", 10, "settlementtype", "bank");
        row("cdm_billtype", 11, "settlementtype", "business");
        // Types 10 and 11 map to settlement types 1 and 2 by their bank or business kind; type 12
        // is bank-kind but lists settlement type 2 explicitly, and the tests expect that list to
        // win.
        row("cdm_billtype", 12, "settlementtype", "bank", "settlementtypebd", List.of(map("fbasedataid", 2)));
        row("bd_customer", 300, "name", "客户甲");
        row("bd_customer", 301, "name", "客户乙");
        row("bd_bebank", 400, "name", "工商银行");
        // The ispartreceivable flag picks the receipt bill's biztype: 700 gives SalesRec and 701
        // gives OtherRec.
        row("cas_receivingbilltype", 700, "ispartreceivable", true);
        row("cas_receivingbilltype", 701, "ispartreceivable", false);
        draft(1, "draftbilltype", 10);
    }

    /** A draft of org 100 from customer 300 with a bank account, overridden by the pairs. */
    private static void draft(long id, Object... pairs) {
        // deliveraccountbase and deliveraccounttext differ (6222 and TXT), so the tests can tell
        // which account field reached payeracctbanknum.
        row(RB, id, Stream.concat(Stream.of("billno", "RB-" + id, "draftbillno", "DN-" + id, "amount", 1000,
                "company", 100, "deliver", 300, "delivertype", "bd_customer", "delivername", "客户甲",
                "deliveraccountbase", "6222", "deliveraccounttext", "TXT", "deliveropenbank", 400,
                "payeetype", "bd_customer", "draftbillexpiredate", "2027-06-01"), Stream.of(pairs)).toArray());
    }

    /** Pushes the draft with the variables (pairs) and returns the stored receipt bill. */
    private static DynamicObject push1(long id, String... vars) {
        Map<String, String> v = new HashMap<>();
        // Variables come as name/value pairs; an odd count makes vars[i + 1] run past the array.
        for (int i = 0; i < vars.length; i += 2) {
            v.put(vars[i], vars[i + 1]);
        }
        // Only the first bill the push returns is used, and it is reloaded by primary key so the
        // checks see what was saved rather than the pushed object.
        return load("cas_recbill", push(RB, "cas_recbill", v, id).get(0).getPkValue());
    }

    /** Pushes the draft as the genrecbill rule does, with the rule values (pairs). */
    private static DynamicObject gen(long id, String... vars) {
        // fromGenRecBill goes ahead of the rule values, and the combined array still forms pairs
        // for push1.
        String[] all = Stream.concat(Stream.of("fromGenRecBill", "true"), Stream.of(vars)).toArray(String[]::new);
        return push1(id, all);
    }

    @Test
    void pushFillsTheReceiptBillFromTheDraft() {
        // Bill type 10 is bank-kind, so settlement type 1; a customer deliverer gives payer 300,
        // its base account 6222, and bank 400 with the bank's name.
        DynamicObject rec = push1(1);
        assertEquals(100L, rec.getLong("org.id"));
        assertEquals(0, rec.getBigDecimal("actrecamt").compareTo(new java.math.BigDecimal(1000)));
        assertEquals(1L, rec.getLong("settletype.id"));
        assertEquals(1L, rec.getDynamicObjectCollection("draftbill").get(0).getLong("fbasedataid"));
        assertEquals(300L, rec.getLong("payer"));
        assertEquals("客户甲", rec.getString("payername"));
        assertEquals("D", rec.getString("billstatus"));
        assertEquals("6222", rec.getString("payeracctbanknum"));
        assertEquals(400L, rec.getLong("f7_payerbank"));
        assertEquals("工商银行", rec.getString("payerbankname"));
        DynamicObject info = rec.getDynamicObjectCollection("cas_draftinfo").get(0);
        assertEquals(1L, info.getLong("draftbill"));
        assertEquals("DN-1", info.getString("draftbillno"));
        assertEquals(DynamicObject.toDate("2027-06-01"), info.getDate("draftbillexpiredate"));
    }

    @Test
    void settlementTypeFollowsTheBillTypeAndOtherDelivererKeepsItsText() {
        draft(2, "draftbilltype", 11, "delivertype", "other", "deliver", null);
        draft(3, "draftbilltype", 12);
        DynamicObject other = push1(2);
        // Type 11 is business-kind, so 2; with an other-type deliverer the account text TXT is
        // taken instead of the base account, and no payer or bank name is set.
        assertEquals(2L, other.getLong("settletype.id"));
        assertEquals("TXT", other.getString("payeracctbanknum"));
        assertNull(other.getString("payerbankname"));
        assertEquals(0L, other.getLong("payer"));
        // Draft 3's type is bank-kind, but its explicit settlementtypebd entry 2 prevails over the
        // bank default 1.
        assertEquals(2L, push1(3).getLong("settletype.id"));
    }

    @Test
    void genRecBillTakesTheRuleSettleTypeOnlyAboveZero() {
        DynamicObject rec = gen(1, "e_settletype", "2");
        assertEquals(2L, rec.getLong("settletype.id"));
        assertEquals("A", rec.getString("billstatus"));
        // A rule value of 0 is ignored, and the bill type's settlement type 1 stays.
        assertEquals(1L, gen(1, "e_settletype", "0").getLong("settletype.id"));
    }

    @Test
    void genRecBillPayer() {
        DynamicObject other = gen(1, "e_payertype", "other", "e_payerid", "301", "e_payer", "外部付款人");
        assertEquals("other", other.getString("payertype"));
        // With payer type other, payer keeps the deliverer 300 while the name comes from the
        // rule's e_payer; e_payerid 301 is not used.
        assertEquals(300L, other.getLong("payer"));
        assertEquals("外部付款人", other.getString("payername"));
        DynamicObject customer = gen(1, "e_payertype", "bd_customer", "e_payerid", "301");
        // A customer payer type looks up e_payerid 301 and takes its name.
        assertEquals(301L, customer.getLong("payer"));
        assertEquals("客户乙", customer.getString("payername"));
        DynamicObject missing = gen(1, "e_payertype", "bd_customer", "e_payerid", "999");
        // An unknown id 999 leaves payer at 0 but keeps the deliverer's name.
        assertEquals(0L, missing.getLong("payer"));
        assertEquals("客户甲", missing.getString("payername"));
        // no payer type: the deliverer's type; the base account even for an "other" deliverer
        draft(2, "draftbilltype", 10, "delivertype", "other");
        DynamicObject plain = gen(2);
        assertEquals("other", plain.getString("payertype"));
        // The plain push of an other deliverer used TXT; the rule path keeps 6222.
        assertEquals("6222", plain.getString("payeracctbanknum"));
    }

    @Test
    void genRecBillReceivingTypeSetsBizType() {
        assertEquals("SalesRec", gen(1, "e_receivingtype", "700").getString("biztype"));
        assertEquals("OtherRec", gen(1, "e_receivingtype", "701").getString("biztype"));
        // Without a receiving type, biztype stays unset.
        assertNull(gen(1).getString("biztype"));
    }

    @Test
    void genRecBillReplacesOnlyThePoolEndorsementDescription() {
        assertEquals("票据生单", gen(1, "e_explain", "票据池内背书").getString("txt_description"));
        // Any other explanation is copied unchanged.
        assertEquals("货款", gen(1, "e_explain", "货款").getString("txt_description"));
    }
}
