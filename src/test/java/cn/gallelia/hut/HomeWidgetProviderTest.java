/*
 * Robolectric tests of the home widget that use HomeWidgetExample's launcher helpers. Each test
 * stores a schedule JSON with times relative to one captured now, adds widgets from the four
 * sizes, then checks texts, layouts, the tick alarm or the tap. The @Before step registers the
 * providers so that sizes follows manifest order. lesson and at derive stored times and expected
 * strings from the same now, so only the countdown needs a pattern.
 */
package cn.gallelia.hut;

import static cn.gallelia.hut.HomeWidgetExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import unnamed.CourseSchedule;
import unnamed.WidgetHelper;

@RunWith(RobolectricTestRunner.class)
public class HomeWidgetProviderTest {
    /**
     * Milliseconds in a minute.
     */
    static final long MIN = 60000;
    /**
     * Captured before the widget draws, so the widget's own clock reading is slightly later.
     */
    final long now = System.currentTimeMillis();
    List<AppWidgetProviderInfo> sizes; // 1x1, 2x1, 2x2, 4x4, as the manifest lists them

    @Before
    public void install() throws Exception {
        sizes = HomeWidgetExample.install();
    }

    /** A lesson from start to end minutes after now. */
    String lesson(String name, int start, int end) {
        // No room or note keys, so both read as "". Start 10 gives now + 600000 ms.
        return "{\"courseName\":\"" + name + "\",\"teacher\":\"Li\",\"place\":\"Lab\",\"startMillis\":"
                + (now + start * MIN) + ",\"endMillis\":" + (now + end * MIN) + "}";
    }

    void storeLessons(String lang, String... lessons) {
        // Replaces the whole stored schedule.
        store("{\"status\":\"ok\",\"lang\":\"" + lang + "\",\"lessons\":[" + String.join(",", lessons) + "]}");
    }

    String at(int minutes) {
        // Uses the provider's own formatter, so expectations follow whatever format it produces.
        return HomeWidgetProvider.formatTime(now + minutes * MIN);
    }

    @Test
    public void showsTheLessonInProgressAndTheTwoAfterIt() throws Exception {
        // Calculus runs from -10 to +35. The 4x4 shows its 45 minutes, teacher · room, the note
        // and the next two lessons, but not Sport.
        storeLessons("zh", "{\"courseName\":\"Calculus\",\"teacher\":\"Wang\",\"room\":\"101\",\"note\":\"Week 3\",\"startMillis\":"
                + (now - 10 * MIN) + ",\"endMillis\":" + (now + 35 * MIN) + "}",
                lesson("Physics", 60, 105), lesson("Art", 120, 165), lesson("Sport", 180, 225));
        assertEquals(" | " + at(-10) + "–" + at(35) + " | — | Wang · 101 | Calculus · 45 分钟 · Week 3 | 正在上课 | 接下来 | "
                + at(60) + " Lab Li | " + at(120) + " Lab Li", texts(view(addWidget(sizes.get(3)))));
    }

    @Test
    public void countsDownToTheNextLessonInEnglishAndShortensOn1x1() throws Exception {
        storeLessons("en", lesson("Physics", 10, 55));
        // About ten minutes remain, and some time has passed by drawing, so the countdown is
        // matched as 09:xx or 10:00.
        assertTrue(texts(view(addWidget(sizes.get(3)))).matches(
                " \\| " + at(10) + "–" + at(55) + " \\| Lab \\| Li \\| Physics · 45 min \\| (09:\\d\\d|10:00) to go"));
        // The 1x1 ends on the bare countdown, without "to go".
        assertTrue(texts(view(addWidget(sizes.get(0)))).matches(".*45 min \\| (09:\\d\\d|10:00)"));
        storeLessons("en", lesson("Physics", -5, 40));
        // Once the lesson has started, the 1x1 shows Now instead of a countdown.
        assertTrue(texts(view(addWidget(sizes.get(0)))).endsWith("45 min | Now"));
    }

    @Test
    public void showsAStatusWhenThereIsNoLessonToShow() throws Exception {
        // Each row holds the stored JSON, the 4x4 text and the 1x1 label. null stores nothing, so
        // the test's fresh store stays empty. Unparseable JSON and status no_tt read like an empty
        // store. A schedule with only a past lesson gives the no-lesson-soon text.
        String[][] cases = {
                {null, "还没有课表 | 打开 App 同步一次", "无课表"},
                {"not json", "还没有课表 | 打开 App 同步一次", "无课表"},
                {"{\"status\":\"no_login\",\"lessons\":[]}", "还没登录 | 打开 App 登录学校账号", "未登录"},
                {"{\"status\":\"no_tt\",\"lessons\":[]}", "还没有课表 | 打开 App 同步一次", "无课表"},
                {"{\"status\":\"ok\",\"lessons\":[" + lesson("Art", -60, -15) + "]}", "最近没有课 | 打开 App 刷新一次课表", "没课"}};
        for (String[] c : cases) {
            if (c[0] != null) store(c[0]);
            assertEquals(" | " + c[1], texts(view(addWidget(sizes.get(3)))));
            // The 1x1 starts with its short label; only that prefix is checked.
            assertTrue(texts(view(addWidget(sizes.get(0)))).startsWith(" | " + c[2] + " | "));
        }
    }

    @Test
    public void currentEntryIsTheLessonInProgressElseTheNextInAnyOrder() {
        // The lesson in progress is second in the list, so the scan must go past Later.
        storeLessons("zh", lesson("Later", 90, 135), lesson("Now", -10, 35), lesson("Next", 50, 95));
        assertEquals("Now", CourseSchedule.currentEntry(WidgetHelper.loadSchedule(app())).courseName);
        // With nothing in progress, the earliest future start wins over the first one listed.
        storeLessons("zh", lesson("Later", 90, 135), lesson("Past", -60, -15), lesson("Next", 50, 95));
        assertEquals("Next", CourseSchedule.currentEntry(WidgetHelper.loadSchedule(app())).courseName);
    }

    @Test
    public void layoutFollowsTheSizeAndIsRebuiltOnResize() throws Exception {
        // Index i matches sizes.get(i), so each declared size gets its own layout.
        int[] layouts = {R.layout.home_widget_layout_1x1, R.layout.home_widget_layout_2x1,
                R.layout.home_widget_layout_2x2, R.layout.home_widget_layout_4x4};
        // After the loop, id is the 4x4 widget, which the resize steps reuse.
        int id = 0;
        for (int i = 0; i < 4; i++) {
            id = addWidget(sizes.get(i));
            assertEquals(layouts[i], view(id).getSourceLayoutResId());
        }
        // Each row is width, height and expected layout. 300x150 gets home_widget_layout, none of
        // the four sized ones, and 80x80 returns to the 1x1 layout.
        for (int[] resize : new int[][] {{300, 150, R.layout.home_widget_layout}, {80, 80, R.layout.home_widget_layout_1x1}}) {
            // The manager's stored options and the broadcast extras both carry the new size.
            manager().updateAppWidgetOptions(id, size(resize[0], resize[1]));
            send(sizes.get(3).provider, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, new Intent()
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size(resize[0], resize[1])));
            assertEquals(resize[2], view(id).getSourceLayoutResId());
        }
    }

    @Test
    public void enablingSetsTheTickAtTheNextBoundaryAndDisablingCancelsIt() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        // Calculus ends at +35 and Art starts at +50, so the first boundary ahead is +35.
        storeLessons("zh", lesson("Art", 50, 95), lesson("Calculus", -10, 35));
        int small = addWidget(sizes.get(0)), large = addWidget(sizes.get(3));
        // Two widgets still give one alarm, because the same request code and intent with
        // FLAG_UPDATE_CURRENT replace the pending one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC, alarms.peekNextScheduledAlarm().type);
        assertEquals(now + 35 * MIN, alarms.peekNextScheduledAlarm().triggerAtTime);
        // The launcher deletes the last 1x1, then the last widget of any size.
        Map<?, ?> placed = ReflectionHelpers.getField(shadowOf(manager()), "widgetInfos");
        placed.remove(small);
        send(sizes.get(0).provider, AppWidgetManager.ACTION_APPWIDGET_DISABLED, null);
        // The 4x4 is still placed, so disabling the 1x1 provider keeps the tick.
        assertEquals(1, alarms.getScheduledAlarms().size());
        placed.remove(large);
        send(sizes.get(3).provider, AppWidgetManager.ACTION_APPWIDGET_DISABLED, null);
        // With no widget left, disabling cancels the alarm.
        assertNull(alarms.peekNextScheduledAlarm());
        // Only a past lesson is stored, so there is no boundary ahead and adding a widget sets no
        // alarm.
        storeLessons("zh", lesson("Calculus", -60, -15));
        addWidget(sizes.get(0));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aTickOrAnUnlockRefreshesEveryWidget() throws Exception {
        storeLessons("zh", lesson("Calculus", -10, 35));
        int[] ids = new int[4];
        for (int i = 0; i < 4; i++) ids[i] = addWidget(sizes.get(i));
        storeLessons("en", lesson("Art", -10, 20), lesson("Sport", 30, 75));
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        // The alarm's broadcast is delivered when the main looper idles. It must redraw all four
        // widgets from the new English schedule.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) assertTrue(texts(view(id)).contains("Art"));
        // The next boundary is Art's end at +20, before Sport's start at +30.
        assertEquals(now + 20 * MIN, alarms.peekNextScheduledAlarm().triggerAtTime);
        store("{\"status\":\"no_login\",\"lessons\":[]}");
        // The unlock broadcast alone, without a tick, must redraw every widget with the login
        // prompt.
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) assertTrue(texts(view(id)).contains("登录"));
    }

    @Test
    public void tapOpensTheApp() throws Exception {
        // The click is set on the root view of the 2x2 layout; the started activity must be
        // MainActivity.
        view(addWidget(sizes.get(2))).findViewById(R.id.root).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
