/*
 * Imports trade bills through importRows and checks which rows the new-import check in beforeSave
 * refuses, by row number counted from 1, and what is saved. setUp writes org 100, two suppliers
 * and two customers, of which S1 and C2 are usable by org 100, and four drafts that differ in
 * audit state, draft status and receive/pay type. trade builds an endorsement to S1 whose entries
 * point at drafts by number, optionally with a declared status, and imp runs the rows with the
 * given import type.
 */
package kd.tmc.cdm.tradebill;

import static kd.tmc.cdm.TestHost.all;
import static kd.tmc.cdm.TestHost.importRows;
import static kd.tmc.cdm.TestHost.map;
import static kd.tmc.cdm.TestHost.refused;
import static kd.tmc.cdm.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.tmc.cdm.TestHost;

/** TradeBillImportOp: a new trade bill's drafts and counterparty are checked in beforeSave. */
class TradeBillImportTest {
    private static final String E = "cdm_drafttradebill";

    @BeforeEach
    void setUp() {
        TestHost.fresh();
        row("bos_org", 100, "number", "O1", "name", "Org1");
        row("bd_supplier", 50, "number", "S1", "name", "Sup1", "createorg", 100);
        row("bd_supplier", 51, "number", "S2", "name", "Sup2", "createorg", 101);
        row("bd_customer", 52, "number", "C1", "name", "Cust1", "createorg", 101);
        row("bd_customer", 53, "number", "C2", "name", "Cust2", "createorg", 101,
                "useorg", List.of(map("fbasedataid", 100)));
        // R1 is audited and registered, R2 is not audited, R3 is audited but pledged, and P1 is a
        // payable draft.
        draft("cdm_receivablebill", 1, "R1", "C", "registered");
        draft("cdm_receivablebill", 2, "R2", "A", "registered");
        draft("cdm_receivablebill", 3, "R3", "C", "pledged");
        draft("cdm_payablebill", 4, "P1", "C", "registered");
    }

    private static void draft(String entity, long id, String no, String billStatus, String draftStatus) {
        // rptype follows the entity: paybill for payable drafts, receivebill otherwise.
        row(entity, id, "draftbillno", no, "billstatus", billStatus, "draftbillstatus", draftStatus,
                "rptype", entity.equals("cdm_payablebill") ? "paybill" : "receivebill");
    }

    /** An endorsement to supplier S1 of the drafts ("no" or "no:declared status"); more pairs replace fields. */
    private static Map<String, Object> trade(List<String> drafts, Object... more) {
        List<Map<String, Object>> entrys = new ArrayList<>();
        for (String d : drafts) {
            // An entry written R3:pledged splits into the number R3 and its declared status;
            // without a colon, the declared status is empty.
            String[] p = d.split(":");
            entrys.add(map("draftbill", map("draftbillno", p[0]), "draftbillstatusfield", p.length > 1 ? p[1] : ""));
        }
        Map<String, Object> m = map("tradetype", "endorse", "company", map("number", "O1"),
                "payeetypetext", "bd_supplier", "beendorsor", map("number", "S1"), "entrys", entrys);
        // Later pairs replace the endorsement defaults through putAll, as tests do for tradetype,
        // rptype or beendorsor.
        m.putAll(map(more));
        return m;
    }

    private static ImportLogger imp(String type, Map<?, ?>... rows) {
        return importRows(E, map("importtype", type), rows);
    }


    @Test
    void validRowSavedAndRowWithUnauditedDraftRefused() {
        ImportLogger log = imp("new", trade(List.of("R1")), trade(List.of("R2")));
        refused(log, 2);
        // R2 is not audited; the refusal line names R2 and the audited state it lacks.
        assertTrue(log.getLines().get(0).matches(".*R2.*已审核.*"), log.getLines().toString());
        List<DynamicObject> saved = all(E);
        assertEquals(1, saved.size());
        assertEquals("endorse", saved.get(0).getString("tradetype"));
        assertEquals(50L, saved.get(0).getLong("beendorsor.id"));
        // The entry's number R1 resolves to draft id 1, and S1 to supplier 50.
        assertEquals(1L, saved.get(0).getDynamicObjectCollection("entrys").get(0).getLong("draftbill.id"));
    }

    @Test
    void eachDraftMustExistWithItsDeclaredStatusAndReceivePayType() {
        ImportLogger log = imp("new", trade(List.of("R3")), trade(List.of("R3:pledged")), trade(List.of("RX")),
                trade(List.of("P1")), trade(List.of("P1"), "rptype", "paybill"));
        // R3 without a declared status fails against its actual pledged status while R3:pledged
        // passes; RX does not exist; and P1 fails unless the row sets rptype to paybill.
        refused(log, 1, 3, 4);
        assertTrue(log.getLines().get(0).contains("R3"));
        assertEquals(2, all(E).size());
    }

    @Test
    void discountLooksAtEachEntrysOwnDraft() {
        ImportLogger log = imp("new", trade(List.of("R1", "R3:pledged"), "tradetype", "discount"),
                trade(List.of("R1"), "tradetype", "discount"));
        // Row 1 mixes registered R1 with pledged R3 for a discount and is refused; row 2 with R1
        // alone is saved.
        refused(log, 1);
        // the pledged draft is named, not the registered one before it
        assertTrue(log.getLines().get(0).contains("R3"), log.getLines().toString());
        assertFalse(log.getLines().get(0).contains("R1"), log.getLines().toString());
    }

    @Test
    void endorseeAndPledgeeMustBeUsableByTheCompany() {
        ImportLogger log = imp("new", trade(List.of("R1"), "beendorsor", map("number", "S2")),
                trade(List.of("R1"), "tradetype", "pledge", "pledgeetype", "bd_customer", "pledgeebase", map("number", "C1")),
                trade(List.of("R1"), "tradetype", "pledge", "pledgeetype", "bd_customer", "pledgeebase", map("number", "C2")),
                // an org payee is not checked
                trade(List.of("R1"), "payeetypetext", "bos_org", "beendorsor", map("number", "O1")),
                trade(List.of("R1"), "payeetypetext", "bd_customer", "beendorsor", map("number", "C2")));
        // S2 and C1 are not usable by org 100, so rows 1 and 2 fail; C2 as pledgee, the org O1,
        // and C2 as endorsee pass.
        refused(log, 1, 2);
        List<DynamicObject> saved = all(E);
        // The saved bills are rows 3, 4 and 5, in order.
        assertEquals(53L, saved.get(0).getLong("pledgeebase.id"));
        assertEquals(100L, saved.get(1).getLong("beendorsor.id"));
        assertEquals(53L, saved.get(2).getLong("beendorsor.id"));
    }

    @Test
    void overrideImportIsNotChecked() {
        // R2 is unaudited, yet an override import saves the row without that check.
        refused(imp("override", trade(List.of("R2"))));
        assertEquals(1, all(E).size());
    }
}
