/*
 * Runs save and datamigration on three rule entities and checks which ids pass, which are refused
 * with a message, and what is stored afterwards. Each test starts from the state set up in setUp,
 * which adds orgs 100 and 200. It then writes rule rows, runs one operation over chosen ids and
 * reads the rows back with load. assertTwoRefusals is the shared check for the validation tests.
 */
package kd.tmc.cdm.basedata;

import static kd.tmc.cdm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** Saving and migrating notice and match rules. */
class BasedataRuleTest {
    /**
     * Receiver tag naming one user; rules use it where a receiver is required.
     */
    private static final String USERS = "{\"userids\":[11]}";

    @BeforeEach
    void setUp() {
        fresh();
        row("bos_org", 100, "number", "o1");
        row("bos_org", 200, "number", "o2");
    }

    /** The bills passed; two refused with different messages. */
    private static void assertTwoRefusals(OperationResult r, Long passed) {
        // Exactly one id may pass; the passed list is compared whole, so its order matters.
        assertEquals(List.of(passed), r.getSuccessPkIds());
        assertEquals(2, r.getMessages().size());
        // substring(3) drops a one-digit id prefix such as "4: ", so the two refusals must differ
        // in their reason and not only in their bill id.
        assertNotEquals(r.getMessages().get(0).substring(3), r.getMessages().get(1).substring(3));
    }

    @Test
    void eleNoticeRuleSaveMakesItTheOrgsOnlyEnabledRule() {
        // Rules 1 and 2 share org 100 and rules 3 and 4 share org 200. Only rules 1 and 4 are
        // saved; rule 4's tag has an empty user list.
        row("cdm_elenoticerule", 1, "org", 100, "enable", false, "e_savenotifi_TAG", USERS);
        row("cdm_elenoticerule", 2, "org", 100, "enable", true, "e_savenotifi_TAG", USERS);
        row("cdm_elenoticerule", 3, "org", 200, "enable", true, "e_savenotifi_TAG", USERS);
        row("cdm_elenoticerule", 4, "org", 200, "enable", false, "e_savenotifi_TAG", "{\"userids\":[]}");
        OperationResult r = run("cdm_elenoticerule", "save", 1L, 4L);
        // Rule 4 is refused for having no receiver, and its message carries its id as a prefix.
        assertEquals(List.of(1L), r.getSuccessPkIds());
        assertTrue(r.getMessages().get(0).startsWith("4: "));
        assertTrue(load("cdm_elenoticerule", 1).getBoolean("enable"));
        // Rule 2 was enabled and not part of the run; saving rule 1 turns it off, so org 100 ends
        // with one enabled rule.
        assertFalse(load("cdm_elenoticerule", 2).getBoolean("enable"));
        // Rule 3 stays enabled because the save of rule 4 for the same org was refused.
        assertTrue(load("cdm_elenoticerule", 3).getBoolean("enable"));
        assertFalse(load("cdm_elenoticerule", 4).getBoolean("enable"));
    }

    @Test
    void eleNoticeRuleNeedsOrgAndAReceiver() {
        // Rule 1 has no org and rule 2 has no receiver tag; rule 3 names only a role and an empty
        // user list, and it is expected to pass.
        row("cdm_elenoticerule", 1, "e_savenotifi_TAG", USERS);
        row("cdm_elenoticerule", 2, "org", 100);
        row("cdm_elenoticerule", 3, "org", 100, "e_savenotifi_TAG", "{\"roleids\":[5],\"userids\":[]}");
        assertTwoRefusals(run("cdm_elenoticerule", "save", 1L, 2L, 3L), 3L);
    }

    @Test
    void matchRuleSaveNeedsFieldsAndOneRulePerOrg() {
        // Rule 3 already holds org 200 and is not in the run, so rule 2 is refused as a second
        // rule for that org. Rule 4 has no matchfields; rule 1 passes.
        row("cdm_recbillmatchrule", 1, "org", 100, "matchfields", "amount,company");
        row("cdm_recbillmatchrule", 2, "org", 200, "matchfields", "amount");
        row("cdm_recbillmatchrule", 3, "org", 200, "matchfields", "amount");
        row("cdm_recbillmatchrule", 4, "org", 300);
        assertTwoRefusals(run("cdm_recbillmatchrule", "save", 1L, 2L, 4L), 1L);
    }

    @Test
    void noticeRuleSaveChecksSchemeAndClaimReceivers() {
        // Rule 1 passes: an S-group claim entry with users, a D-group claim entry with no tag, and
        // a genrecbill entry with nothing else. Rule 2's only entry has no handling scheme. Rule
        // 3's S-group claim entry has a tag with an empty org list. These two are the refusals.
        row("cdm_recbillnoticerule", 1, "org", 100, "entryentity", List.of(
                map("e_handlescheme", "noticeclaim", "e_noticegroup", "S", "e_savenotifi_TAG", USERS),
                map("e_handlescheme", "noticeclaim", "e_noticegroup", "D"),
                map("e_handlescheme", "genrecbill")));
        row("cdm_recbillnoticerule", 2, "org", 100, "entryentity", List.of(map("e_noticegroup", "D")));
        row("cdm_recbillnoticerule", 3, "org", 100, "entryentity", List.of(
                map("e_handlescheme", "noticeclaim", "e_noticegroup", "S", "e_savenotifi_TAG", "{\"orgids\":[]}")));
        assertTwoRefusals(run("cdm_recbillnoticerule", "save", 1L, 2L, 3L), 1L);
    }

    @Test
    void migrationFillsMissingTagsFromOldReceiverFields() {
        // Entry 11 has only the old receiver fields, entry 12 already has a tag, and entry 13 has
        // neither.
        row("cdm_recbillnoticerule", 1, "org", 100, "entryentity", List.of(
                map("id", 11L, "e_userids", "7, 8", "e_roleids", "5"),
                map("id", 12L, "e_userids", "9", "e_savenotifi_TAG", USERS),
                map("id", 13L, "e_handlescheme", "genrecbill")));
        assertEquals(List.of(1L), run("cdm_recbillnoticerule", "datamigration", 1L).getSuccessPkIds());
        var rows = load("cdm_recbillnoticerule", 1).getDynamicObjectCollection("entryentity");
        // The built tag is compared as an exact string, so key order matters. The spaces in "7, 8"
        // are gone, and the user and group lists are empty.
        assertEquals("{\"usergroupids\":[],\"orgids\":[],\"roleids\":[5],\"userids\":[7,8]}",
                rows.get(0).getString("e_savenotifi_TAG"));
        // An existing tag is kept even though old fields are present.
        assertEquals(USERS, rows.get(1).getString("e_savenotifi_TAG"));
        assertNull(rows.get(2).getString("e_savenotifi_TAG"));
    }
}
