/*
 * Runs noticeclaim and newnoticeclaim on receivable drafts and checks three things: which drafts
 * get a receipt bill pushed, which users are sent messages, and whether the draft's rectype is
 * marked. setUp seeds a settlement type, draft type 10 of settlement type bank, and org 100. Org
 * 100 has a claim permission and an S-group rule naming users 11 and 12. org and draft build
 * further orgs and drafts. pushed lists the draft quoted by each receipt bill. byCount groups each
 * message's users by the first character of its title.
 */
package kd.tmc.cdm.receivablebill;

import static kd.tmc.cdm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The notice claims (noticeclaim, newnoticeclaim): filters, receivers, messages, marking. */
class RecNoticeClaimTest {
    private static final String RB = "cdm_receivablebill";
    private static final String REC = "cas_recbill";

    @BeforeEach
    void setUp() {
        fresh();
        row("bd_settlementtype", 1, "name", "银行承兑汇票");
        row("cdm_billtype", 10, "settlementtype", "bank");
        org(100, true, "S", "{\"userids\":[11,12]}");
    }

    /** An org the current user may claim in, allowing registered drafts, with a rule of the group and tag (none when null). */
    private static void org(long id, boolean perm, String group, String tag) {
        row("bos_org", id, "name", "org" + id);
        if (perm) {
            // The derived ids (id + 1 for the grant, id + 2 and id + 3 for the rule and its entry)
            // keep the rows of different orgs apart; for org 100 they are 101, 102 and 103.
            row("perm_grant", id + 1, "user", 1, "org", id, "entity", RB, "permitem", "noticeclaim");
        }
        // Only registered and endorsed drafts may be claimed, so a pledged draft is filtered out.
        Host.get().parameters(id).put("noticeclaimallowstatus", "registered,endorsed");
        if (tag != null) {
            row("cdm_recbillnoticerule", id + 2, "org", id, "enable", true, "entryentity", List.of(map("id", id + 3,
                    "e_handlescheme", "noticeclaim", "e_noticegroup", group, "e_rulesname", "R", "e_savenotifi_TAG", tag)));
        }
    }

    /** A claimable draft of org 100, overridden by the pairs. */
    private static void draft(long id, Object... pairs) {
        // The pairs follow the defaults, so a repeated key in the pairs overrides the default
        // value.
        row(RB, id, Stream.concat(Stream.of("billno", "RB-" + id, "amount", 1000, "company", 100, "draftbilltype", 10,
                "draftbillstatus", "registered", "billstatus", "C", "source", "cdm", "draftbilltranstatus", "success"),
                Stream.of(pairs)).toArray());
    }

    /** The drafts the receipt bills quote, one id per receipt bill. */
    private static List<Long> pushed() {
        // Each receipt bill is read through its first draft entry.
        return all(REC).stream().map(r -> r.getDynamicObjectCollection("draftbill").get(0).getLong("fbasedataid")).toList();
    }

    /** Each message's users by the count its title starts with. */
    private static Map<String, Set<Long>> byCount() {
        Map<String, Set<Long>> out = new HashMap<>();
        for (MessageInfo m : sent()) {
            // Only the first character of the title is kept. put replaces, so two messages whose
            // titles start with the same character keep only the last user set.
            out.put(m.getTitle().substring(0, 1), Set.copyOf(m.getUserIds()));
        }
        return out;
    }

    @Test
    void noticeClaimSkipsEveryDraftAFilterRefuses() {
        org(200, false, "S", "{\"userids\":[21]}");
        org(300, true, "S", null);
        org(400, true, "S", "");
        org(500, true, "S", "{\"userids\":[51]}");
        Host.get().parameters(500L).clear();
        // Receipt bill 800 already quotes draft 5.
        row(REC, 800, "billstatus", "A", "draftbill", List.of(map("fbasedataid", 5)));
        // Draft 1 is the only one that clears every filter. The others fail on one of these:
        // status A, source cas, an existing claim notice, an existing receipt, an org without
        // permission, a pledged status, no rule, an empty tag, a failed transfer, an allocation
        // entry, or an org without parameters.
        draft(1);
        draft(2, "billstatus", "A");
        draft(3, "source", "cas");
        draft(4, "claimnoticebillno", "CN-1");
        draft(5);
        draft(6, "company", 200);
        draft(7, "draftbillstatus", "pledged");
        draft(8, "company", 300);
        draft(9, "company", 400);
        draft(10, "draftbilltranstatus", "fail");
        draft(11, "allocbillentryid", 5);
        draft(12, "company", 500);
        run(RB, "noticeclaim", 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L);
        // Receipt 800 already existed, so only one new receipt bill is added, for draft 1.
        assertEquals(List.of(5L, 1L), pushed());
        assertEquals(Map.of("1", Set.of(11L, 12L)), byCount());
        for (long id = 1; id <= 12; id++) {
            // Only the pushed draft is marked.
            assertEquals(id == 1 ? "6" : null, load(RB, id).getString("rectype"));
        }
    }

    @Test
    void newNoticeClaimPushesEachDraftOnceWithStaticReceiversAndNoMark() {
        org(200, true, "D", "{\"userids\":[21]}");
        org(300, true, "S", "");
        row("bos_user", 13, "entryentity", List.of(map("dpt", 200)));
        draft(1);
        draft(2, "company", 200);
        draft(3, "company", 300);
        // newnoticeclaim reports all three drafts as successful, including draft 3, whose rule has
        // an empty tag.
        assertEquals(List.of(1L, 2L, 3L), run(RB, "newnoticeclaim", 1L, 2L, 3L).getSuccessPkIds());
        // the rules have names: still one receipt bill per draft; a rule without a tag pushes none
        assertEquals(List.of(1L, 2L), pushed());
        // Users 11 and 12 from org 100 and user 21 from the D rule are messaged. User 13 of
        // department 200 is not added on this path.
        assertEquals(Map.of("1", Set.of(11L, 12L, 21L)), byCount());
        // This path leaves rectype unmarked.
        assertNull(load(RB, 1).getString("rectype"));
    }

    @Test
    void dynamicGroupAddsTheUsersOfTheDraftsCompany() {
        // Users 13 and 14 belong to the companies of drafts 1 and 2. With the D group, noticeclaim
        // adds them to the rule's users, even where the tag is empty.
        org(200, true, "D", "{\"userids\":[21]}");
        org(300, true, "D", "");
        row("bos_user", 13, "entryentity", List.of(map("dpt", 200)));
        row("bos_user", 14, "entryentity", List.of(map("dpt", 300)));
        draft(1, "company", 200);
        draft(2, "company", 300);
        run(RB, "noticeclaim", 1L, 2L);
        assertEquals(List.of(1L, 2L), pushed());
        assertEquals(Map.of("1", Set.of(13L, 14L, 21L)), byCount());
    }

    @Test
    void usersAreCountedByHowManyDraftsNameThem() {
        // The user list mixes a string id, a number and a blank string. "12" is read as user 12,
        // and the blank adds no one.
        org(200, true, "S", "{\"userids\":[\"12\",13,\"\"]}");
        draft(1);
        draft(2, "company", 200);
        run(RB, "noticeclaim", 1L, 2L);
        // Draft 1 names users 11 and 12, and draft 2 names 12 and 13. User 12 is named twice and
        // gets the message whose title starts with "2".
        assertEquals(Map.of("1", Set.of(11L, 13L), "2", Set.of(12L)), byCount());
    }

    @Test
    void aFailedPushLeavesTheDraftUnmarkedAndUnnotified() {
        // Without a draft type, the push fails, so nothing is created, marked or sent.
        draft(1, "draftbilltype", null);
        run(RB, "noticeclaim", 1L);
        assertTrue(all(REC).isEmpty());
        assertNull(load(RB, 1).getString("rectype"));
        assertTrue(sent().isEmpty());
    }
}
