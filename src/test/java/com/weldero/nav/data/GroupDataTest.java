/*
 * Checks the data layer through its public calls: creating, joining, switching and removing
 * groups; per-member names and colours; rider staleness and colour overrides; the device profile;
 * and the trail database. Every test starts from fresh singletons. Several tests reset them again
 * partway through to simulate a process restart, so the assertions after that point see only what
 * was persisted.
 */
package com.weldero.nav.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.weldero.nav.ui.GroupsJobsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Вызовы для вызывающего кода (работа 7) и правила данных групп, райдеров и треков. */
@RunWith(RobolectricTestRunner.class)
public class GroupDataTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Singletons otherwise live for the whole JVM, so each test clears them before it starts.
        GroupsJobsTest.resetSingletons();
    }

    /** Работа 7: группы — создать, войти по BLE, переключить, удалить; участники; всё переживает перезапуск */
    @Test
    public void groupManagerCallsPersistAcrossRestart() throws Exception {
        GroupManager gm = GroupManager.getInstance(ctx);
        String me = UserProfile.getInstance(ctx).getDeviceId();
        GroupInfo own = gm.createGroup("Своя");
        assertTrue(own.isOwner());
        assertEquals(Arrays.asList(me), own.memberIds);
        // Group id 0 is rejected: joining returns null and creates nothing.
        assertNull(gm.joinGroupFromBle(0, "x", "y", "z"));
        GroupInfo joined = gm.joinGroupFromBle(0x1A2B, "Чужая", "Петя", "BB02");
        // Joining makes the joined group active and deactivates the owned one.
        assertSame(joined, gm.getActiveGroup());
        assertFalse(own.isActive);
        assertEquals("BB02", joined.ownerDeviceId);
        assertEquals("Петя", joined.getBestDisplayName("BB02"));
        // Joining the same id again returns the existing group and adds the new device to its
        // members. The name from the first join is kept, as the post-restart name check shows.
        assertSame(joined, gm.joinGroupFromBle(0x1A2B, "Другое имя", "Коля", "CC03"));
        assertEquals(Arrays.asList(me, "BB02", "CC03"), joined.memberIds);
        gm.addMemberToActive("DD04");
        gm.removeMemberFromActive("DD04");
        // Once removed, a member stays in removedMemberIds, and later addMemberToActive calls,
        // with or without a name, do not bring it back.
        gm.addMemberToActive("DD04");
        gm.addMemberToActive("DD04", "Вновь");
        assertFalse(joined.memberIds.contains("DD04"));
        joined.setCustomName("BB02", "Пётр");
        joined.setCustomColor("BB02", 0xFFFF0000);
        // Persist runs before the active group is switched. The post-restart checks show that the
        // custom name and colour and the later switch were all saved.
        gm.persist();
        gm.setActiveGroup(own);

        GroupsJobsTest.resetSingletons(); // перезапуск процесса
        gm = GroupManager.getInstance(ctx);
        assertEquals(own.groupId, gm.getActiveGroup().groupId);
        assertTrue(gm.getActiveGroup().isActive);
        // After the restart, the owned group is active again and index 1 holds the joined group,
        // with its member role and member list.
        GroupInfo back = gm.getAllGroups().get(1);
        assertEquals("Чужая", back.name);
        assertEquals(GroupInfo.ROLE_MEMBER, back.myRole);
        assertEquals(Arrays.asList(me, "BB02", "CC03"), back.memberIds);
        assertEquals("Пётр", back.getBestDisplayName("BB02"));
        assertEquals("Коля", back.getBestDisplayName("CC03"));
        assertEquals(0xFFFF0000, back.getCustomColor("BB02"));
        assertEquals(Arrays.asList("DD04"), back.removedMemberIds);
        // Removing the active group makes the remaining group active. Removing the last one leaves
        // a single default group rather than an empty list.
        gm.removeGroup(gm.getActiveGroup());
        assertEquals(back.groupId, gm.getActiveGroup().groupId);
        gm.removeGroup(back);
        assertEquals("Мои райдеры", gm.getActiveGroup().name);
        assertEquals(1, gm.getAllGroups().size());
    }

    /** Код группы и списки имён/цветов «id:значение» */
    @Test
    public void groupInfoShareCodeAndNameLists() {
        GroupInfo g = new GroupInfo(0x0A1F, "Г");
        // The share code is the id as four uppercase hex digits, so 0x0A1F gives "0A1F". Parsing
        // trims spaces, accepts lowercase and returns -1 for text that is not hex.
        assertEquals("0A1F", g.getShareCode());
        assertEquals(0x0A1F, GroupInfo.parseShareCode(" 0a1f "));
        assertEquals(-1, GroupInfo.parseShareCode("ZZ"));
        // The pairing PIN here is the id in decimal: 0x0A1F = 10·256 + 1·16 + 15 = 2591.
        assertEquals("2591", g.pairingPin);
        assertEquals("AA", g.getBestDisplayName("AA"));
        // Names are keyed by exact id, so "AA1" is a separate entry. A second call for "AA"
        // replaces its name, leaving two entries, and a colon inside the value is kept as is.
        g.setMemberName("AA", "Вася");
        g.setMemberName("AA1", "Другой");
        g.setMemberName("AA", "Вася:2");
        assertEquals("Вася:2", g.getMemberDisplayName("AA"));
        assertEquals(2, g.memberNames.size());
        g.setCustomName("AA", "Василий");
        assertEquals("Василий", g.getBestDisplayName("AA"));
        // An empty custom name clears the entry, so the lookup returns null. An unset colour reads
        // as 0.
        g.setCustomName("AA", "");
        assertNull(g.getCustomName("AA"));
        assertEquals(0, g.getCustomColor("AA"));
        g.setCustomColor("AA", 0xFF00FF00);
        // A second colour for the same id overwrites the first, so one entry remains.
        g.setCustomColor("AA", 0xFF0080FF);
        assertEquals(0xFF0080FF, g.getCustomColor("AA"));
        assertEquals(1, g.customColors.size());
        g.memberIds.add("AA");
        // Removing twice records the id only once in removedMemberIds and empties memberIds.
        g.removeMember("AA");
        g.removeMember("AA");
        assertEquals(Arrays.asList("AA"), g.removedMemberIds);
        assertEquals(0, g.getMemberCount());
    }

    /** isStale; свои цвета райдеров переживают перезапуск и не перебиваются пакетом; свой цвет — в профиль */
    @Test
    public void riderStaleAndColourOverrides() throws Exception {
        RiderInfo r = new RiderInfo("AA", "Вася");
        // A new rider counts as stale. The staleness limit lies between 59 s (fresh) and 61 s
        // (stale).
        assertTrue(r.isStale());
        r.lastUpdateMs = System.currentTimeMillis() - 59_000;
        assertFalse(r.isStale());
        r.lastUpdateMs = System.currentTimeMillis() - 61_000;
        assertTrue(r.isStale());

        RiderRepository repo = RiderRepository.getInstance();
        repo.init(ctx);
        // A colour set before the rider exists is remembered and wins over the colour carried in
        // BB's first update.
        repo.setRiderTrailColor("BB", 0xFF112233); // райдера ещё не было
        repo.updateRider("BB", "Петя", 55, 37, 0, 0, -60, false, 0, 0xFF445566, true, false);
        assertEquals(0xFF112233, repo.getRider("BB").trailColor);
        // CC has no colour set beforehand, so the colour from its update is used.
        repo.updateRider("CC", "Коля", 55, 37, 0, 0, -60, false, 0, 0xFF445566, true, true);
        assertEquals(0xFF445566, repo.getRider("CC").trailColor);
        // A colour for the own device id is stored in the profile, as the post-restart read
        // through getMyInfo shows.
        repo.setRiderTrailColor(repo.getMyDeviceId(), 0xFF778899);

        GroupsJobsTest.resetSingletons(); // перезапуск процесса
        repo = RiderRepository.getInstance();
        repo.init(ctx);
        assertEquals(0xFF778899, repo.getMyInfo().trailColor);
        assertEquals(UserProfile.getInstance(ctx).getDeviceId(), repo.getMyDeviceId());
        // After the restart, an update without a colour keeps BB's saved custom colour and its
        // customised flag.
        repo.updateRider("BB", "Петя", 55, 37, 0, 0, -60, false, 0);
        assertTrue(repo.getRider("BB").trailColorCustomized);
        assertEquals(0xFF112233, repo.getRider("BB").trailColor);
        assertEquals(2, repo.getAllRiders().size());
        repo.removeRider("BB");
        assertNull(repo.getRider("BB"));
    }

    /** Профиль: id устройства постоянен, цвет трека сохраняется */
    @Test
    public void userProfileIdAndTrailColour() throws Exception {
        UserProfile p = UserProfile.getInstance(ctx);
        String id = p.getDeviceId();
        // The device id is "MR-" plus four uppercase hex digits and survives the restart. The
        // default trail colour is index 3 of TRAIL_COLORS.
        assertTrue(id.matches("MR-[0-9A-F]{4}"));
        assertEquals(UserProfile.TRAIL_COLORS[3], p.getTrailColor());
        p.setTrailColor(UserProfile.TRAIL_COLORS[5]);
        GroupsJobsTest.resetSingletons();
        p = UserProfile.getInstance(ctx);
        assertEquals(id, p.getDeviceId());
        // The chosen colour reads back as its index in TRAIL_COLORS.
        assertEquals(5, p.getTrailColorIndex());
    }

    /** Треки в базе: запись, завершение, список, незавершённые, удаление с точками */
    @Test
    public void trailDatabaseQueries() throws Exception {
        TrailDatabase db = TrailDatabase.getInstance(ctx);
        long a = db.startTrail("Утро", 0xFF00FF00, 55.75, 37.62);
        db.addPoint(a, 55.75, 37.62);
        // Short sleeps keep the timestamps distinct, so the newest-first ordering below is
        // deterministic.
        Thread.sleep(2);
        db.addPoint(a, 55.76, 37.63);
        Thread.sleep(2);
        // Trail b is started last and without a start location. It comes first in both unfinished
        // lists and in getAllTrails.
        long b = db.startTrail("Вечер", 0xFFFF0000);
        assertEquals(b, db.findUnfinishedTrail());
        assertEquals(Arrays.asList(b, a), db.getAllUnfinishedTrails());
        db.finishTrail(a, 3725, 12.34f, 2);
        assertEquals(Arrays.asList(b), db.getAllUnfinishedTrails());
        List<TrailDatabase.TrailSummary> all = db.getAllTrails();
        assertEquals(Arrays.asList(b, a), Arrays.asList(all.get(0).id, all.get(1).id));
        TrailDatabase.TrailSummary s = db.getTrailSummary(a);
        // 3725 s is 1 h 2 min 5 s and shows as "1ч 2мин". The distance 12.34 is shown with one
        // decimal, and the start location with four decimals.
        assertEquals("1ч 2мин", s.getFormattedDuration());
        assertEquals("12.3 км", s.getFormattedDistance());
        assertEquals("55.7500°, 37.6200°", s.getFormattedStartLocation());
        // A trail started without coordinates formats its start location as an empty string.
        assertEquals("", all.get(0).getFormattedStartLocation());
        assertEquals(Arrays.asList(new GeoPoint(55.75, 37.62), new GeoPoint(55.76, 37.63)), db.getTrailPoints(a));
        // Deleting a trail removes its points along with its summary.
        db.deleteTrail(a);
        assertNull(db.getTrailSummary(a));
        assertEquals(0, db.getTrailPointCount(a));
        assertEquals(1, db.getAllTrails().size());
    }
}
