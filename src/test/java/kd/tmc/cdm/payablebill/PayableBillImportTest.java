/*
 * Imports payable drafts through importRows with importtype and KeyFields billno, and checks which
 * rows are refused and what the saved drafts hold. setUp seeds two orgs and draft type BT1: a bank
 * type with a six-month default term. It also seeds bank account 6222, whose bank 40 carries a
 * name and union number. bill builds a row that passes, split adds split-range fields, imp runs
 * the import, and saved finds a draft by its draft number or returns null. refused takes the log
 * and the 1-based positions of the rows expected to be refused; with no positions, every row is
 * expected to pass.
 */
package kd.tmc.cdm.payablebill;

import static kd.tmc.cdm.TestHost.all;
import static kd.tmc.cdm.TestHost.importRows;
import static kd.tmc.cdm.TestHost.load;
import static kd.tmc.cdm.TestHost.map;
import static kd.tmc.cdm.TestHost.refused;
import static kd.tmc.cdm.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Host;
import kd.tmc.cdm.TestHost;

/** PayableBillImportOp: rows checked and completed in beforeSave, the rest saved. */
class PayableBillImportTest {
    private static final String E = "cdm_payablebill";

    @BeforeEach
    void setUp() {
        TestHost.fresh();
        row("bos_org", 100, "number", "O1", "name", "Org1");
        row("bos_org", 101, "number", "O2", "name", "Org2");
        // The default term is 6 months, so an issue date of 2024-01-15 gives an expiry of
        // 2024-07-15.
        row("cdm_billtype", 10, "number", "BT1", "name", "BankAcc", "settlementtype", "bank",
                "defaulttime", 6, "defaultunit", "month");
        row("bd_accountbanks", 30, "bankaccountnumber", "6222", "bank", 40);
        row("bd_finorginfo", 40, "number", "F40", "name", "Bank40", "union_number", "102100");
    }

    /** A minimal valid row; more pairs replace or add fields. */
    private static Map<String, Object> bill(String no, Object... more) {
        // References are given as maps of lookup fields, such as a number or an account number,
        // and are resolved by the import.
        Map<String, Object> m = map("draweraccount", map("bankaccountnumber", "6222"), "amount", "100",
                "draftbilltype", map("number", "BT1"), "draftbillno", no, "company", map("number", "O1"),
                "drawercompany", map("number", "O1"), "issuedate", "2024-01-15");
        m.putAll(map(more));
        return m;
    }

    private static Object[] split(int start, int end) {
        // For split(1, 100): count = 100, amount = 100 / 100.0 = "1.0", flags "1" and "100". The
        // amount always equals the count divided by 100.
        return new Object[]{"issplit", true, "amount", String.valueOf((end - start + 1) / 100.0),
                "subbillquantity", String.valueOf(end - start + 1), "subbillstartflag", String.valueOf(start),
                "subbillendflag", String.valueOf(end)};
    }

    private static ImportLogger imp(String type, Map<?, ?>... rows) {
        // KeyFields billno is what the update modes use to match rows with stored drafts.
        return importRows(E, map("importtype", type, "KeyFields", "billno"), rows);
    }

    private static DynamicObject saved(String no) {
        return all(E).stream().filter(b -> no.equals(b.getString("draftbillno"))).findFirst().orElse(null);
    }


    @Test
    void validRowSavedWithComputedValuesAndUnknownAccountRefused() {
        // Account 9999 does not exist, so row 2 is refused and its log line quotes the number.
        ImportLogger log = imp("new", bill("P1"), bill("P2", "draweraccount", map("bankaccountnumber", "9999")));
        refused(log, 2);
        assertTrue(log.getLines().get(0).contains("9999"));
        assertEquals(1, all(E).size());
        DynamicObject p1 = saved("P1");
        // Six months after the issue date; the accept date defaults to the issue date.
        assertEquals("2024-07-15", p1.getString("draftbillexpiredate"));
        assertEquals("2024-01-15", p1.getString("acceptdate"));
        assertEquals(10L, p1.getLong("draftbilltype.id"));
        assertEquals(100L, p1.getLong("company.id"));
        // Bank name and number come from the finance record of the account's bank 40; the drawer
        // name comes from org 100.
        assertEquals("Bank40", p1.getString("drawerbankname"));
        assertEquals("102100", p1.getString("drawerbankno"));
        assertEquals("Org1", p1.getString("drawername"));
        assertEquals(0, p1.getBigDecimal("supperbillamount").compareTo(p1.getBigDecimal("amount")));
    }

    @Test
    void duplicatesInTheFileAndAgainstRegisteredDraftsAreRefused() {
        // P9 is stored as registered and P8 as endorsed.
        row(E, 900, "draftbillno", "P9", "draftbilltype", 10, "draftbillstatus", "registered", "rptype", "paybill");
        row(E, 901, "draftbillno", "P8", "draftbilltype", 10, "draftbillstatus", "endorsed", "rptype", "paybill");
        ImportLogger log = imp("new", bill("P1"), bill("P1"), bill("P9"), bill("P8"),
                bill("P3", split(1, 100)), bill("P3", split(101, 200)), bill("P3", split(50, 149)));
        // Row 2 repeats P1 within the file, and row 3 reuses the registered P9. Row 7's range
        // 50-149 overlaps the ranges 1-100 and 101-200 of rows 5 and 6. Row 4 may reuse P8 because
        // that draft is endorsed.
        refused(log, 2, 3, 7);
        // The identity code joins the draft number with the start and end flags.
        assertTrue(all(E).stream().anyMatch(b -> "P3-101-200".equals(b.getString("billidentitycode"))));
        // Six drafts: the two stored drafts plus P1, P8 and the two non-overlapping P3 splits.
        assertEquals(6, all(E).size());
    }

    private static void storeB1B2() {
        row(E, 900, "billno", "B1", "draftbillno", "P9", "amount", 100, "draftbilltype", 10,
                "draftbillstatus", "registered", "rptype", "paybill");
        row(E, 901, "billno", "B2", "draftbillno", "P8", "draftbilltype", 10, "draftbillstatus", "registered",
                "rptype", "paybill");
    }

    @Test
    void overrideChecksOnlyChangedNumbers() {
        storeB1B2();
        // B1 keeps its number: no duplicate check; B2 takes B1's number: refused
        refused(imp("override", bill("P9", "billno", "B1", "amount", "300"), bill("P9", "billno", "B2")), 2);
        assertEquals(0, load(E, 900).getBigDecimal("amount").compareTo(new BigDecimal(300)));
        assertEquals("P8", load(E, 901).getString("draftbillno"));
        assertEquals(2, all(E).size());
    }

    @Test
    void overrideNewGivesUnmatchedRowsTheAddChecks() {
        storeB1B2();
        // B1 is matched and updated to 500. B3 and B4 are unmatched and go through the add checks:
        // B3 reuses P9, which is registered, and is refused, while B4 with P7 is saved.
        refused(imp("overridenew", bill("P9", "billno", "B1", "amount", "500"), bill("P9", "billno", "B3"),
                bill("P7", "billno", "B4")), 2);
        assertEquals(0, load(E, 900).getBigDecimal("amount").compareTo(new BigDecimal(500)));
        assertEquals("B4", saved("P7").getString("billno"));
        assertEquals(3, all(E).size());
    }

    @Test
    void updateRowsMayLeaveOutTypeAmountAccountAndSplitFlag() {
        storeB1B2();
        row(E, 902, "billno", "B3", "draftbillno", "P7", "draftbilltype", 10);
        // B2 takes a new number without naming its account
        refused(imp("override", map("billno", "B1", "draftbilltype", map("number", "BT1"), "description", "typed"),
                map("billno", "B2", "draftbillno", "P6", "draftbilltype", map("number", "BT1"), "amount", "100"),
                map("billno", "B3", "description", "plain", "issuedate", "2024-02-01")));
        assertEquals("typed", load(E, 900).getString("description"));
        assertEquals("P6", load(E, 901).getString("draftbillno"));
        assertEquals("plain", load(E, 902).getString("description"));
    }

    @Test
    void anUnparsableAmountFailsOnlyItsOwnRow() {
        // In row 2, "1e" is not a number and only that row fails. The second import uses
        // overridenew with amount in the key fields; row 1's "abc" is refused and B4 is saved as
        // new.
        refused(imp("new", bill("P1"), bill("P2", "amount", "1e", "issplit", false)), 2);
        refused(importRows(E, map("importtype", "overridenew", "KeyFields", "billno,amount"),
                bill("P3", "billno", "B3", "amount", "abc"), bill("P4", "billno", "B4")), 1);
        // The expected list is in stored order, so only P1 and P4 remain and no refused row
        // slipped in.
        assertEquals(List.of("P1", "P4"), all(E).stream().map(b -> b.getString("draftbillno")).toList());
    }

    @Test
    void rowWithoutDraftTypeIsRefusedAndRowWithoutNumberIsSaved() {
        Map<String, Object> noType = bill("P2");
        noType.remove("draftbilltype");
        Map<String, Object> noNumber = bill("P3");
        noNumber.remove("draftbillno");
        ImportLogger log = imp("new", bill("P1"), noType, noNumber, bill("P4"));
        refused(log, 2);
        // "Cannot invoke" opens Java's message for a method call on null. The refusal must be a
        // validation message, not that text.
        assertTrue(!log.getLines().get(0).contains("Cannot invoke"), log.getLines().toString());
        // The row without a draft number is saved; only the row without a type is refused.
        assertEquals(3, all(E).size());
        assertEquals(10L, saved("P4").getLong("draftbilltype.id"));
    }

    @Test
    void receiverMustBeUsableByTheDrawer() {
        // S2 and customer C1 are created by org 101 and not assigned to org 100. S3 lists org 100
        // as a use org.
        row("bd_supplier", 50, "number", "S2", "name", "Sup2", "createorg", 101);
        row("bd_supplier", 51, "number", "S3", "name", "Sup3", "createorg", 101,
                "useorg", List.of(map("fbasedataid", 100)));
        row("bd_customer", 52, "number", "C1", "name", "Cust1", "createorg", 101);
        ImportLogger log = imp("new", bill("P1", "payeetype", "bd_supplier", "receiver", map("number", "S2")),
                bill("P2", "payeetype", "bd_supplier", "receiver", map("number", "S3")),
                bill("P3", "payeetype", "bd_customer", "receiver", map("number", "C1")));
        refused(log, 1, 3);
        // The accepted row gets the receiver's name, entity type and id; the drawer stays company
        // 100.
        assertEquals("Sup3", saved("P2").getString("receivername"));
        assertEquals("bd_supplier", saved("P2").getString("receivertype"));
        assertEquals(51L, saved("P2").getLong("receiver.id"));
        assertEquals(100L, saved("P2").getLong("drawercompany.id"));
    }

    @Test
    void companyWithApplyParameterMustApplyFirstForItsTypes() {
        // Company 100's parameters require an application first for the listed types. "bank" is
        // BT1's settlement type, so P1 is refused and its message names O1.
        Host.get().parameters(100L).put("isapply", true);
        Host.get().parameters(100L).put("applybilltype", "business,bank");
        ImportLogger log = imp("new", bill("P1"));
        refused(log, 1);
        assertTrue(log.getLines().get(0).contains("O1"));

        // Without "bank" in the list, the same row passes and is saved.
        Host.get().parameters(100L).put("applybilltype", "business");
        refused(imp("new", bill("P1")));
        assertEquals(1, all(E).size());
    }

    @Test
    void guaranteeContractsBindOnlyTheirOwnRowsDrawer() {
        // GC1 has status C and guarantees org 100; GC2 has status A and guarantees org 101.
        row("gm_guaranteecontract", 70, "billno", "GC1", "billstatus", "C",
                "entry_guaranteedorg", List.of(map("b_guaranteedorg", 100)));
        row("gm_guaranteecontract", 71, "billno", "GC2", "billstatus", "A",
                "entry_guaranteedorg", List.of(map("b_guaranteedorg", 101)));
        Object gc1 = List.of(map("gcontract", map("billno", "GC1")));
        ImportLogger log = imp("new", bill("P1", "paybilltype", "assure", "entry_gcontract", gc1),
                bill("P2", "drawercompany", map("number", "O2")),
                bill("P3", "drawercompany", map("number", "O2"), "paybilltype", "assure", "entry_gcontract", gc1),
                bill("P4", "entry_gcontract", gc1),
                // only an audited contract guarantees
                bill("P5", "drawercompany", map("number", "O2"), "paybilltype", "pledge",
                        "entry_gcontract", List.of(map("gcontract", map("billno", "GC2")))));
        // Row 3 binds GC1 to drawer O2, which GC1 does not guarantee. Row 4 gives a contract but
        // no paybilltype. Rows 2 and 5 are accepted.
        refused(log, 3, 4);
        DynamicObject p1 = saved("P1");
        // The test expects this exact guarantee string for an assure row bound to GC1.
        assertEquals(",2,4,5,", p1.getString("guarantee"));
        DynamicObject contract = p1.getDynamicObjectCollection("entry_gcontract").get(0);
        // The bound entry is filled with a contract status, a 100 ratio and a guarantee amount
        // equal to the bill amount of 100.
        assertEquals("A", contract.getString("gstatus"));
        assertEquals(100L, contract.getLong("gratio"));
        assertEquals(0, contract.getBigDecimal("gamount").compareTo(new BigDecimal(100)));

        // the update path judges a row without contracts by none
        refused(imp("override", bill("P6", "billno", "B6", "paybilltype", "assure", "entry_gcontract", gc1),
                bill("P7", "billno", "B7", "drawercompany", map("number", "O2"))));
        // No stored draft matches B6 or B7, yet both rows are saved, which raises the count from
        // three to five.
        assertEquals(5, all(E).size());
    }

    @Test
    void typeGivenByNameServesTheRowsLaterLookups() {
        // A type found by name serves later lookups in the same row, such as the default term used
        // for the expiry date. An unknown name refuses the row.
        ImportLogger log = imp("new", bill("P1", "draftbilltype", map("name", "BankAcc")),
                bill("P2", "draftbilltype", map("name", "Nope")));
        refused(log, 2);
        assertEquals(10L, saved("P1").getLong("draftbilltype.id"));
        assertEquals("2024-07-15", saved("P1").getString("draftbillexpiredate"));
    }
}
