/*
 * Imports bank draft statement rows (cdm_bankdrafts) with importtype "new" against import
 * parameters that setUp caches, and checks the refusal lines or the saved rows. Each header must
 * match the chosen org, account, data date and business type, and entries must keep the split and
 * draft number rules. A single refused row leaves the whole batch unsaved; row numbers count from
 * 1.
 */
package kd.tmc.cdm.bankdrafts;

import static kd.tmc.cdm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Host;

class BankDraftImportTest {
    private static final String BD = "cdm_bankdrafts";
    /**
     * JUnit makes a new instance per test, so each test's r() rows are numbered N1, N2 and on.
     */
    private int n;

    @BeforeEach
    void setUp() {
        fresh();
        row("bos_org", 1, "number", "O1", "name", "Org1");
        row("bd_accountbanks", 5, "number", "A5", "name", "Acc5", "bankaccountnumber", "6222");
        row("bd_currency", 1, "number", "CNY");
        HashMap<String, String> p = new HashMap<>(Map.of("orgid", "1", "bankaccid", "5", "datadate", "2024-01-02", "biztype", "rec"));
        // The import compares each header with these values: org 1, account 5, 2024-01-02, rec.
        // r() builds rows that match them.
        Host.get().cache("cdm/inventory/bankdraftparam").put("importparam_1", p);
    }

    private static Map<String, Object> ref(String prop, String value) {
        // importprop names the property the value is looked up by, so ref("number", "O1") finds
        // org 1 by its number.
        return map("importprop", prop, prop, value);
    }

    private static Map<String, Object> e(String no) {
        return map("e_draftbillno", no, "e_issplit", false, "e_draftamount", "10");
    }

    /**
     * The flags bound the sub-bill range, the range text must repeat them, and the amount must fit
     * the range: 1 to 100 goes with 1.00, and 1 to 10000 with 100.00.
     */
    private static Map<String, Object> s(String no, int start, int end, String range, String amount) {
        return map("e_draftbillno", no, "e_issplit", true, "e_subbillstartflag", start, "e_subbillendflag", end,
                "e_subbillrange", range, "e_draftamount", amount);
    }

    /** A row matching the parameters, with its own draft number, changed by the pairs given. */
    private Map<String, Object> r(Object... changes) {
        Map<String, Object> row = map("billcurrency", ref("number", "CNY"), "org", ref("number", "O1"),
                "bankaccount", ref("number", "A5"), "datadate", "2024-01-02", "biztype", "rec",
                "bankdraftentry", List.of(e("N" + ++n)));
        row.putAll(map(changes));
        return row;
    }

    private static ImportLogger imp(Map<?, ?>... rows) {
        return importRows(BD, map("importtype", "new"), rows);
    }

    /** Each refused row's line holds its row number and the text given; nothing is saved then. */
    private static void assertRefused(ImportLogger log, Object... rowAndText) {
        assertEquals(rowAndText.length / 2, log.getLines().size(), log.getLines().toString());
        for (int i = 0; i < rowAndText.length; i += 2) {
            String line = log.getLines().get(i / 2);
            assertTrue(line.startsWith("row " + rowAndText[i] + ": ") && line.contains((String) rowAndText[i + 1]), line);
        }
        assertEquals(List.of(), all(BD));
    }

    @Test
    void importSavesStatementsWithImportedEntries() {
        // The second row finds account 5 by its bank account number 6222 and adds a split entry;
        // both rows save.
        ImportLogger log = imp(r(), r("bankaccount", ref("bankaccountnumber", "6222"),
                "bankdraftentry", List.of(e("A"), s("B", 1, 10000, "1-10000", "100.00"))));
        assertEquals(List.of(), log.getLines());
        List<DynamicObject> saved = all(BD);
        assertEquals(2, saved.size());
        DynamicObject b = saved.get(1);
        assertEquals(1L, b.getLong("org.id"));
        assertEquals(5L, b.getLong("bankaccount.id"));
        assertEquals(List.of("import", "import"),
                b.getDynamicObjectCollection("bankdraftentry").stream().map(x -> x.getString("e_datasource")).toList());
    }

    @Test
    void headerMustMatchTheChosenParameters() {
        // Rows 9 to 11 pass. A name or account number that leads to the chosen org or account
        // matches, a time of day is ignored, and references by id are not refused. Row 8's text is
        // empty, so only its row number is checked.
        assertRefused(imp(r(),
                        r("org", ref("number", "O9")),
                        r("org", ref("name", "Org9")),
                        r("bankaccount", ref("number", "A9")),
                        r("bankaccount", ref("name", "Acc9")),
                        r("bankaccount", ref("bankaccountnumber", "6999")),
                        r("datadate", "2024-01-03"),
                        r("biztype", "pay"),
                        r("org", ref("name", "Org1"), "bankaccount", ref("bankaccountnumber", "6222")),
                        r("bankaccount", ref("name", "Acc5"), "datadate", "2024-01-02 15:30:00"),
                        r("org", ref("id", "9"), "bankaccount", ref("id", "9"))),
                2, "O9", 3, "Org9", 4, "A9", 5, "Acc9", 6, "6999", 7, "2024-01-03", 8, "");
    }

    @Test
    void oneCurrencyPerBatchAndOneBadRowRefusesAll() {
        // Only row 3 is refused, for the second currency number USD. Row 2, found by name, and row
        // 4, with an empty number, are not, yet nothing saves.
        assertRefused(imp(r(),
                        r("billcurrency", ref("name", "Dollar")),
                        r("billcurrency", ref("number", "USD")),
                        r("billcurrency", ref("number", ""))),
                3, "");
    }

    @Test
    void otherImportTypesSkipTheChecks() {
        // With importtype override, the org O9 row that "new" would refuse saves without a line.
        ImportLogger log = importRows(BD, map("importtype", "override"), r("org", ref("number", "O9")));
        assertEquals(List.of(), log.getLines());
        assertEquals(1, all(BD).size());
    }

    @Test
    void splitEntriesNeedARangeMatchingFlagsAndAmount() {
        // Row 1 passes, so 2.009 is accepted for the 200 units from 101 to 300. Row 2 fails on a
        // start of 0, row 3 on range text 0-0, row 4 on start 5 above end 3, and row 6 on 2.00 for
        // 100 units.
        assertRefused(imp(r("bankdraftentry", List.of(s("S", 1, 100, "1-100", "1.00"), s("S", 101, 300, "101-300", "2.009"))),
                        r("bankdraftentry", List.of(s("T", 0, 100, "0-100", "1.00"))),
                        r("bankdraftentry", List.of(s("U", 1, 100, "0-0", "1.00"))),
                        r("bankdraftentry", List.of(s("V", 5, 3, "5-3", "0.03"))),
                        r("bankdraftentry", List.of(s("W", 1, 100, "1-99", "1.00"))),
                        r("bankdraftentry", List.of(s("X", 1, 100, "1-100", "2.00"))),
                        // an amount that cannot be read: an exception without a message
                        r("bankdraftentry", List.of(s("Y", 1, 100, "1-100", "1e")))),
                2, "子票包信息", 3, "子票包信息", 4, "开始标识不能大于", 5, "1-99", 6, "金额不相符", 7, "NumberFormatException");
    }

    @Test
    void draftNumbersRepeatOnlyAsSplitsOfOtherRanges() {
        // Row 1 may repeat B as splits with distinct ranges. Later rows are refused for reusing A
        // unsplit, for reusing B's range 1-100, or for using A as a split once it was taken
        // unsplit.
        assertRefused(imp(r("bankdraftentry", List.of(e("A"), s("B", 1, 100, "1-100", "1.00"), s("B", 101, 200, "101-200", "1.00"))),
                        r("bankdraftentry", List.of(e("A"))),
                        r("bankdraftentry", List.of(s("B", 1, 100, "1-100", "1.00"))),
                        r("bankdraftentry", List.of(s("A", 1, 100, "1-100", "1.00")))),
                2, "【A】", 3, "【B】", 4, "【A】");
    }
}
