/*
 * Exercises MsgInfoDao against a Robolectric application: setUp points GlobalVars at the app and
 * at user 7, then saves five messages that differ in owner, template, business, display scene and
 * pull time. Each test reads or changes that fixture through the DAO and checks the resulting ids,
 * counts or fields. The ucid values split the fixture into the current user's messages (m1–m3), a
 * global one (m4, ucid 0) and another user's (m5, ucid 8); m5 is never expected in any result. The
 * status-filter argument is mostly 4, which leaves read messages out, as changesMessageState
 * shows.
 */
package cn.uc.gamesdk.lib.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.model.MsgInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MsgInfoDaoTest {

    /**
     * Rebuilt in setUp for each test, so every test starts from the five fixture messages plus its
     * own changes.
     */
    private MsgInfoDao dao;

    /**
     * Content is derived from the id ("content of m1"), so a test can tell whether a later save
     * overwrote a row by comparing content.
     */
    private static MsgInfo msg(String msgId, int ucid, String template, String business, int scene, long pullTime) {
        MsgInfo info = new MsgInfo();
        info.setMsgId(msgId);
        info.setUcid(ucid);
        info.setContent("content of " + msgId);
        info.setTemplate(template);
        info.setBusiness(business);
        info.setDisplayScene(scene);
        info.setPullTime(pullTime);
        return info;
    }

    @Before
    public void setUp() {
        // The DAO takes the context and the current user from GlobalVars, so both are set before
        // it is built.
        GlobalVars.context = RuntimeEnvironment.getApplication();
        GlobalVars.ucid = 7;
        dao = new MsgInfoDao();
        // Pull times 100, 300, 200 make the newest-first order m2, m3, m1, which differs from
        // insertion order and so shows that results are sorted.
        dao.saveMsgInfos(Arrays.asList(
                msg("m1", 7, "news", "101", 1, 100),
                msg("m2", 7, "news", "101", 2, 300),
                msg("m3", 7, "gift", "102", 1, 200),
                msg("m4", 0, "news", "101", 1, 400),
                msg("m5", 8, "news", "101", 1, 500)));
    }

    private static List<String> ids(Collection<MsgInfo> infos) {
        List<String> ids = new ArrayList<String>();
        for (MsgInfo info : infos) {
            ids.add(info.getMsgId());
        }
        return ids;
    }

    @Test
    public void savesAndFindsMessages() {
        assertEquals("content of m1", dao.findMsgInfo("m1", 7).getContent());
        assertEquals("news", dao.findMsgInfo("m1", 7).getTemplate());
        // Lookup needs both id and ucid: the same id under user 8 gives null.
        assertNull(dao.findMsgInfo("m1", 8));

        MsgInfo changed = msg("m1", 7, "news", "101", 1, 100);
        changed.setContent("changed");
        // Saving an id that already exists replaces the stored row rather than adding a second
        // one.
        dao.saveMsgInfos(Arrays.asList(changed));
        assertEquals("changed", dao.findMsgInfo("m1", 7).getContent());
    }

    @Test
    public void noLongerDisplayedMessageIsNotOverwritten() {
        // One row is updated; afterwards a save for m2 is ignored and m2 no longer appears in
        // template queries, leaving only m1 for "news".
        assertEquals(1, dao.updateNoLongerDisplay("m2", 7, 1));
        MsgInfo changed = msg("m2", 7, "news", "101", 2, 300);
        changed.setContent("changed");
        dao.saveMsgInfos(Arrays.asList(changed));

        assertEquals("content of m2", dao.findMsgInfo("m2", 7).getContent());
        // Template names are passed already quoted as SQL literals.
        assertEquals(Arrays.asList("m1"), ids(dao.queryByTemplates(Arrays.asList("'news'"), true, 4, -1, -1)));
    }

    @Test
    public void queriesByTemplatesPagedNewestPullFirst() {
        List<String> templates = Arrays.asList("'news'", "'gift'");
        // With -1, -1 the whole sorted list comes back; with 1, 1 only its second entry, m3.
        assertEquals(Arrays.asList("m2", "m3", "m1"), ids(dao.queryByTemplates(templates, true, 4, -1, -1)));
        assertEquals(Arrays.asList("m3"), ids(dao.queryByTemplates(templates, true, 4, 1, 1)));
        assertEquals(Arrays.asList("m2", "m1"), ids(dao.queryByTemplates(Arrays.asList("'news'"), true, 4, -1, -1)));
    }

    @Test
    public void queriesGlobalAndInAppNotificationsAndScenes() {
        // false selects the global message m4; true selects the current user's, in the order m1,
        // m2, m3.
        assertEquals(Arrays.asList("m4"), ids(dao.queryNotifications(false)));
        assertEquals(Arrays.asList("m1", "m2", "m3"), ids(dao.queryNotifications(true)));
        assertEquals(Arrays.asList("m2"), ids(dao.queryByDisplayScenes(true, Arrays.asList(2))));
        assertEquals(Arrays.asList("m4"), ids(dao.queryByDisplayScenes(false, Arrays.asList(1, 2))));
    }

    @Test
    public void countsMessages() throws Exception {
        // Every business asked for appears as a key, 103 with 0; m4 shares business 101 but is not
        // counted, giving 2 (m1, m2).
        JSONObject counts = dao.getBusinessCounts(new String[] {"101", "102", "103"}, "'news','gift'", 4);
        assertEquals(2, counts.getInt("101"));
        assertEquals(1, counts.getInt("102"));
        assertEquals(0, counts.getInt("103"));
        // Prefix "10" matches businesses 101 and 102, so m1, m2 and m3 are counted.
        assertEquals(3, dao.countByBusinessPrefix("10", 4));
        // The first argument is a raw SQL condition, not a list of templates.
        assertEquals(1, dao.getMsgInfoCount("template in ('gift')", 4));
    }

    @Test
    public void combinedAndEmptyStatusFilters() throws Exception {
        MsgInfo read = msg("m1", 7, "news", "101", 1, 100);
        read.setHasRead(1);
        MsgInfo shown = msg("m3", 7, "gift", "102", 1, 200);
        shown.setHasShow(1);
        // Re-saving m1 as read and m3 as shown replaces their rows, setting up the status filters
        // below.
        dao.saveMsgInfos(Arrays.asList(read, shown));

        List<String> templates = Arrays.asList("'news'", "'gift'");
        // Filter 6 drops both read m1 and shown m3, while filter 0 applies no status filter and
        // returns all three.
        assertEquals(Arrays.asList("m2"), ids(dao.queryByTemplates(templates, true, 6, -1, -1)));
        assertEquals(Arrays.asList("m2", "m3", "m1"), ids(dao.queryByTemplates(templates, true, 0, -1, -1)));
        assertEquals(1, dao.getMsgInfoCount("", 6));
        assertEquals(3, dao.getMsgInfoCount("", 0));
        assertEquals(1, dao.getBusinessCounts(new String[] {"101", "102"}, "'news','gift'", 6).getInt("101"));
        assertEquals(2, dao.getBusinessCounts(new String[] {"101", "102"}, "'news','gift'", 0).getInt("101"));
    }

    @Test
    public void failedSaveDoesNotLockTheDatabase() throws Exception {
        // A null list must fail without leaving the database locked.
        dao.saveMsgInfos(null);
        // The save runs on a second thread: if a lock were still held it would block there and
        // still be alive after the 5 s join.
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                dao.saveMsgInfos(Arrays.asList(msg("m6", 7, "news", "101", 1, 600)));
            }
        });
        writer.start();
        writer.join(5000);
        assertFalse(writer.isAlive());
        assertEquals("content of m6", dao.findMsgInfo("m6", 7).getContent());
    }

    /**
     * Polls because the marked state may only show up later; after 5 s it returns silently and the
     * assertion that follows reports the failure.
     */
    private void waitFor(String msgId, boolean read) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            MsgInfo info = dao.findMsgInfo(msgId, 7);
            if ((read ? info.getHasRead() : info.getHasShow()) == 1) {
                return;
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void changesMessageState() throws Exception {
        dao.markAsRead("m1", 7);
        waitFor("m1", true);
        assertEquals(1, dao.findMsgInfo("m1", 7).getHasRead());
        // With filter 4 the read m1 no longer counts, so the total drops from 3 to 2.
        assertEquals(2, dao.getMsgInfoCount("", 4));

        dao.markAsShown("m3", 7);
        waitFor("m3", false);
        // The shown m3 drops out of the in-app notifications.
        assertEquals(Arrays.asList("m1", "m2"), ids(dao.queryNotifications(true)));

        // Two rows change, m1 and m2; m4 has the same business and template but belongs to ucid 0.
        assertEquals(2, dao.setStatusByBusiness("has_read", "101", "'news'", 7));
        assertEquals(0, dao.getMsgInfoCount("business in (101)", 4));

        // Deletes by id alone, so the global m4 goes too, giving 2.
        assertEquals(2, dao.deleteByMsgIds(new JSONArray(Arrays.asList("m1", "m4"))));
        assertNull(dao.findMsgInfo("m1", 7));
        // Null templates apply no template filter; filter 2 keeps the read m2 but drops the shown
        // m3.
        assertEquals(Arrays.asList("m2"), ids(dao.queryByTemplates(null, true, 2, -1, -1)));
    }

}
