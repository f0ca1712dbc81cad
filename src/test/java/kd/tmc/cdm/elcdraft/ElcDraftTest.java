/*
 * Covers two paths on the electronic sign deal entity: the notesigninreject operation and the
 * import of deal rows. setUp seeds orgs 100, 200 and 300. Company 100 is the deal's own company,
 * 300 the default holder, and 200 an unrelated party. deal writes a stored deal with its type and
 * status fields. sign builds an import row, and byNo finds imported deals by bill number, because
 * the test does not choose their ids.
 */
package kd.tmc.cdm.elcdraft;

import static kd.tmc.cdm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;

/** Sign-in reject through the bank and the sign-deal import. */
class ElcDraftTest {
    private static final String DEAL = "cdm_electronic_sign_deal";

    @BeforeEach
    void setUp() {
        fresh();
        for (long org : new long[]{100, 200, 300}) {
            row("bos_org", org, "number", "o" + org);
        }
    }

    private static void deal(long id, String billNo, String rptype, String ticketStatus, String opStatus) {
        row(DEAL, id, "billno", billNo, "rptype", rptype, "ticketstatus", ticketStatus, "opstatus", opStatus);
    }

    private static DynamicObject byNo(String billNo) {
        // orElseThrow fails the test outright when no deal has that bill number.
        return all(DEAL).stream().filter(d -> billNo.equals(d.getString("billno"))).findFirst().orElseThrow();
    }

    private static Map<String, Object> sign(String billNo, Object... more) {
        // Defaults for every import row: company 100, amount 50, connection number C1 and one
        // holder entry for org 300.
        Map<String, Object> row = map("billno", billNo, "conectno", "C1", "company", 100, "amount", 50,
                "entryentity", List.of(map("e_holder", 300)));
        // putAll lets later pairs replace defaults, so "id" or "entryentity" in more overrides the
        // base row.
        row.putAll(map(more));
        return row;
    }

    @Test
    void signInRejectIsSentToTheBankForWaitingDrafts() {
        // Deal 1 waits for sign-in, is synced, and has a bank ticket with the same bill number E1.
        // Deal 2 is already signed.
        deal(1, "E1", "receivebill", "waitsignin", "syncsuccess");
        deal(2, "E2", "receivebill", "signed", "syncsuccess");
        row("bei_ticket", 9, "billno", "E1", "status", "waitsignin");
        OperationResult r = run(DEAL, "notesigninreject", 1L, 2L);
        assertEquals(List.of(1L), r.getSuccessPkIds());
        assertTrue(r.getMessages().get(0).startsWith("E2: "));
        // A successful reject updates the deal's operation status and the status of both the deal
        // and the matched bank ticket.
        assertEquals("opsuccess", load(DEAL, 1).getString("opstatus"));
        assertEquals("signinrejected", load(DEAL, 1).getString("ticketstatus"));
        assertEquals("signinrejected", load("bei_ticket", 9).getString("status"));
        assertEquals("signed", load(DEAL, 2).getString("ticketstatus"));
    }

    @Test
    void signInRejectRefusesBusyOrPaidDraftsAndRecordsBankFailure() {
        // Deal 3 has a blank operation status, deal 4 is still processing, and deal 5 is a pay
        // deal; only deal 3 passes validation.
        deal(3, "E3", "receivebill", "waitsignin", "");
        deal(4, "E4", "receivebill", "waitsignin", "processing");
        deal(5, "E5", "paybill", "waitsignin", "");
        OperationResult r = run(DEAL, "notesigninreject", 3L, 4L, 5L);
        assertEquals(List.of(3L), r.getSuccessPkIds());
        assertEquals(2, r.getMessages().size());
        // the bank holds no such ticket: the instruction fails
        assertEquals("opfail", load(DEAL, 3).getString("opstatus"));
        // A failed bank instruction leaves the ticket status unchanged while the operation status
        // records the failure.
        assertEquals("waitsignin", load(DEAL, 3).getString("ticketstatus"));
        assertEquals("fail", all("bei_instruction").get(0).getString("status"));
    }

    @Test
    void importFillsDefaultsAndInterfaceTypeFollowsCirstatus() {
        // The options map is empty. N2 sets cirstatus and subrange 3; N1 keeps every default.
        ImportLogger log = importRows(DEAL, Map.of(), sign("N1"), sign("N2", "cirstatus", "030001", "subrange", "3"));
        assertEquals(0, log.getFailed());
        DynamicObject n1 = byNo("N1");
        DynamicObject n2 = byNo("N2");
        assertEquals("1", n1.getString("interfacetype"));
        assertEquals("0", n2.getString("interfacetype"));
        assertEquals("receivebill", n1.getString("rptype"));
        assertEquals("syncsuccess", n1.getString("opstatus"));
        assertEquals("import", n1.getString("datasource"));
        assertEquals("reply", n1.getString("querydrafttype"));
        assertEquals("C1", n1.getString("applicantacctext"));
        // compareTo ignores scale, so initamount only has to equal amount in value.
        assertEquals(0, n1.getBigDecimal("initamount").compareTo(n1.getBigDecimal("amount")));
        // initsubrange falls back to "0" when no subrange is given; otherwise it copies the row's
        // subrange.
        assertEquals("0", n1.getString("initsubrange"));
        assertEquals("3", n2.getString("initsubrange"));
        assertFalse(n1.getBoolean("returnnotetag"));
    }

    @Test
    void importRefusesDuplicatesAndOverridesByID() {
        // The stored deal 5 holds bill number D1 with subrange "0" and one holder.
        row(DEAL, 5, "billno", "D1", "rptype", "receivebill", "querydrafttype", "reply", "conectno", "C1",
                "subrange", "0", "entryentity", List.of(map("e_holder", 300)));
        // Row 1 repeats D1 without an id and is refused. Row 2 names id 5 and overrides the stored
        // deal. Row 3 differs only by subrange "2" and is saved as a new deal.
        ImportLogger log = importRows(DEAL, Map.of(), sign("D1"),
                sign("D1", "id", 5, "entryentity", List.of(map("e_holder", 300), map("e_holder", 200))),
                sign("D1", "subrange", "2"));
        assertEquals(1, log.getFailed());
        assertTrue(log.getLines().get(0).startsWith("row 1: ") && log.getLines().get(0).contains("D1"));
        // The count is 2: deal 5, now overridden, plus the deal from row 3.
        assertEquals(2, all(DEAL).size());
        // The override replaced the one-holder entry list with the row's two holders.
        assertEquals(2, load(DEAL, 5).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void returnNoteWhenCompanyIsDrawerOrEarlierHolder() {
        // R1's drawer is the company itself, and R2 lists company 100 as its second holder after
        // 300. R3's drawer is org 200, which is neither.
        importRows(DEAL, Map.of(), sign("R1", "drawer", 100), sign("R2", "entryentity",
                List.of(map("e_holder", 300), map("e_holder", 100))), sign("R3", "drawer", 200));
        assertTrue(byNo("R1").getBoolean("returnnotetag"));
        assertTrue(byNo("R2").getBoolean("returnnotetag"));
        assertFalse(byNo("R3").getBoolean("returnnotetag"));
    }
}
