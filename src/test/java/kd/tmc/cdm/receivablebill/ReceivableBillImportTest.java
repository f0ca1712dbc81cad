/*
 * Imports receivable drafts through importRows and checks which rows the import op refuses and
 * what the saved rows hold. bill builds a row from a valid base, and imp runs the rows against
 * cdm_receivablebill with billno as key field. refused then compares the refused row numbers,
 * counted from 1, with the given ones, while the other rows are saved. setUp supplies the org, a
 * bill type with a six-month default term, a bank with a union number, and two customers, one
 * usable by org 100 and one not.
 */
package kd.tmc.cdm.receivablebill;

import static kd.tmc.cdm.TestHost.all;
import static kd.tmc.cdm.TestHost.importRows;
import static kd.tmc.cdm.TestHost.load;
import static kd.tmc.cdm.TestHost.map;
import static kd.tmc.cdm.TestHost.refused;
import static kd.tmc.cdm.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Host;
import kd.tmc.cdm.TestHost;

/** ReceivableBillImportOp: rows checked and completed in beforeSave, the rest saved. */
class ReceivableBillImportTest {
    private static final String E = "cdm_receivablebill";

    @BeforeEach
    void setUp() {
        TestHost.fresh();
        row("bos_org", 100, "number", "O1", "name", "Org1");
        // defaulttime 6 with unit month lets the import derive an expiry date six months after the
        // issue date.
        row("cdm_billtype", 10, "number", "BT1", "name", "BankAcc", "settlementtype", "bank",
                "defaulttime", 6, "defaultunit", "month");
        row("bd_bebank", 60, "number", "BE1", "name", "BeBank1", "union_number", "1021");
        row("bd_customer", 52, "number", "C1", "name", "Cust1", "createorg", 101);
        // C1 is created by org 101 with no use-org list, so org 100 cannot use it; C2 lists org
        // 100 as a use org.
        row("bd_customer", 53, "number", "C2", "name", "Cust2", "createorg", 101,
                "useorg", List.of(map("fbasedataid", 100)));
    }

    /** A minimal valid row; more pairs replace or add fields. */
    private static Map<String, Object> bill(String no, Object... more) {
        Map<String, Object> m = map("company", map("number", "O1"), "draftbilltype", map("number", "BT1"),
                "amount", "100", "draftbillno", no, "issuedate", "2024-01-15");
        // Later pairs replace base fields through putAll, so bill(no, "amount", "1e") swaps in a
        // bad amount.
        m.putAll(map(more));
        return m;
    }

    /**
     * A reference by number to bank BE1, used to give rows a drawer bank.
     */
    private static final Map<String, Object> BE1 = map("number", "BE1");

    private static ImportLogger imp(String type, Map<?, ?>... rows) {
        return importRows(E, map("importtype", type, "KeyFields", "billno"), rows);
    }

    private static DynamicObject saved(String no) {
        // Returns the first saved bill with that draft number, or null if there is none.
        return all(E).stream().filter(b -> no.equals(b.getString("draftbillno"))).findFirst().orElse(null);
    }


    @Test
    void validRowSavedWithComputedValuesAndRowWithoutNumberRefused() {
        // Row 2 has an empty draft number and is refused; row 1 is saved.
        refused(imp("new", bill("R1", "drawerbankno", "1021"), bill("")), 2);
        assertEquals(1, all(E).size());
        DynamicObject r1 = saved("R1");
        // Issue date 2024-01-15 plus the type's six months gives 2024-07-15; the accept date
        // copies the issue date, and the receiver name is the company's name.
        assertEquals("2024-07-15", r1.getString("draftbillexpiredate"));
        assertEquals("2024-01-15", r1.getString("acceptdate"));
        assertEquals("Org1", r1.getString("receivername"));
        assertEquals("0", r1.getString("poollockstatus"));
        assertEquals(10L, r1.getLong("draftbilltype.id"));
        assertEquals(100L, r1.getLong("company.id"));
        assertEquals(0, r1.getBigDecimal("supperbillamount").compareTo(new BigDecimal(100)));
        // the bank found by its union number
        assertEquals("BE1", r1.getString("drawerbank.number"));
    }

    @Test
    void duplicatesInTheFileAndAgainstRegisteredDraftsAreRefused() {
        // R9 is a registered receivable draft and R8 an endorsed one; only the registered number
        // blocks a new row.
        row(E, 900, "draftbillno", "R9", "draftbilltype", 10, "draftbillstatus", "registered", "rptype", "receivebill");
        row(E, 901, "draftbillno", "R8", "draftbilltype", 10, "draftbillstatus", "endorsed", "rptype", "receivebill");
        // rows 1 and 2 repeat; row 4 has another drawer bank than row 1
        refused(imp("new", bill("R1"), bill("R1"), bill("R9", "drawerbank", BE1), bill("R1", "drawerbank", BE1), bill("R8", "drawerbank", BE1)), 2, 3);
        // The two stored drafts plus rows 1, 4 and 5 make five.
        assertEquals(5, all(E).size());
    }

    @Test
    void overrideChecksOnlyChangedNumbers() {
        row(E, 900, "billno", "B1", "draftbillno", "R9", "amount", 100, "draftbilltype", 10,
                "draftbillstatus", "registered", "rptype", "receivebill");
        row(E, 901, "billno", "B2", "draftbillno", "R8", "draftbilltype", 10, "draftbillstatus", "registered",
                "rptype", "receivebill");
        // Row 1 keeps B1's number R9 and updates its amount to 300; row 2 would change B2 from R8
        // to the registered R9 and is refused, so 901 keeps R8.
        refused(imp("override", bill("R9", "billno", "B1", "amount", "300", "drawerbank", BE1), bill("R9", "billno", "B2", "drawerbank", BE1)), 2);
        assertEquals(0, load(E, 900).getBigDecimal("amount").compareTo(new BigDecimal(300)));
        assertEquals("R8", load(E, 901).getString("draftbillno"));

        // unmatched rows take the add checks
        refused(imp("overridenew", bill("R9", "billno", "B1", "amount", "500", "drawerbank", BE1), bill("R9", "billno", "B3", "drawerbank", BE1),
                bill("R7", "billno", "B4")), 2);
        // B1 is updated to 500; B3 matches no stored bill, so its row is refused for the
        // registered R9, while B4 with R7 is added, giving three bills.
        assertEquals(0, load(E, 900).getBigDecimal("amount").compareTo(new BigDecimal(500)));
        assertEquals("B4", saved("R7").getString("billno"));
        assertEquals(3, all(E).size());
    }

    @Test
    void updateRowsMayLeaveOutTypeAmountAndSplitFlag() {
        row(E, 900, "billno", "B1", "draftbillno", "R9", "draftbilltype", 10);
        row(E, 901, "billno", "B2", "draftbillno", "R8", "draftbilltype", 10);
        // Neither row carries an amount or split flag, and the second has no draft type, yet no
        // row is refused.
        refused(imp("override", map("billno", "B1", "draftbilltype", map("number", "BT1"), "description", "typed"),
                map("billno", "B2", "description", "plain")));
        assertEquals("typed", load(E, 900).getString("description"));
        assertEquals("plain", load(E, 901).getString("description"));
    }

    @Test
    void anUnparsableAmountFailsOnlyItsOwnRow() {
        // Amount 1e cannot be parsed, so only row 2 fails; row 1 is still saved.
        refused(imp("new", bill("R1"), bill("R2", "amount", "1e", "issplit", false)), 2);
        // This import also uses amount as a key field; row 1's abc fails while row 2 is added as
        // new.
        refused(importRows(E, map("importtype", "overridenew", "KeyFields", "billno,amount"),
                bill("R3", "billno", "B3", "amount", "abc"), bill("R4", "billno", "B4")), 1);
        // Saved in import order: R1 from the first run, R4 from the second.
        assertEquals(List.of("R1", "R4"), all(E).stream().map(b -> b.getString("draftbillno")).toList());
    }

    @Test
    void deliverMustBeUsableByTheCompany() {
        // C1 is not usable by org 100, so row 1 is refused; C2 is accepted and fills delivername,
        // delivertype from payeetype, and drawername.
        refused(imp("new", bill("R1", "payeetype", "bd_customer", "deliver", map("number", "C1")),
                bill("R2", "payeetype", "bd_customer", "deliver", map("number", "C2"))), 1);
        DynamicObject r2 = saved("R2");
        assertEquals(53L, r2.getLong("deliver.id"));
        assertEquals("Cust2", r2.getString("delivername"));
        assertEquals("bd_customer", r2.getString("delivertype"));
        assertEquals("Cust2", r2.getString("drawername"));
    }

    @Test
    void secondHandBillParameterKeepsImportedNames() {
        // The parameter is set for org 100, the company of every row, before the import runs.
        Host.get().parameters(100L).put("issecondhandbill", true);
        refused(imp("new", bill("R1", "receivername", "Holder", "payeetype", "bd_customer",
                "deliver", map("number", "C2"))));
        // With the parameter on, the imported receiver name stays in place of the company name,
        // and no drawer name is filled.
        assertEquals("Holder", saved("R1").getString("receivername"));
        assertNull(saved("R1").get("drawername"));
    }
}
