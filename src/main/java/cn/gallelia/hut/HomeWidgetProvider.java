/*
 * Drives every home-screen course widget size from one shared provider: each size subclass
 * inherits these final callbacks, which load the course schedule once per event and redraw widgets
 * through updateWidget. updateWidget picks a layout from the host's reported minimum size, then
 * fills in either a status message or a lesson with a live countdown and up to two later lessons.
 * A self-rescheduling tick broadcast, queued through WidgetHelper, refreshes all widgets of this
 * package, as does unlocking the device. onDisabled cancels the tick only when no widget of any
 * size remains.
 */
package cn.gallelia.hut;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import unnamed.CourseEntry;
import unnamed.CourseSchedule;
import unnamed.WidgetHelper;

// ---------------------------------------------------------------------------
// AppWidgetProvider —— 根据 options 中的尺寸自动选 layout
// ---------------------------------------------------------------------------

public class HomeWidgetProvider extends AppWidgetProvider {

    /**
     * Runs when the first widget of this size provider is placed, starting the tick chain so
     * refreshes begin without waiting for a system update.
     */
    @Override
    public final void onEnabled(Context context) {
        WidgetHelper.scheduleNextTick(context);
    }

    @Override
    public final void onDisabled(Context context) {
        // Any failure here is swallowed, so disabling a widget never crashes the receiver.
        try {
            // Every size provider shares the one tick alarm, so it stays while a widget of any
            // provider in this package is still placed.
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            for (AppWidgetProviderInfo providerInfo : mgr.getInstalledProviders()) {
                if (Objects.equals(providerInfo.provider.getPackageName(), context.getPackageName())
                        && mgr.getAppWidgetIds(providerInfo.provider).length > 0) return;
            }
            // The PendingIntent is rebuilt with the same target, action and request code, because
            // AlarmManager.cancel only removes an alarm whose intent matches these.
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE_TICK,
                    new Intent(context, HomeWidgetProvider.class).setAction(ACTION_TICK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
        } catch (Exception ignored) {}
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager,
                               int[] appWidgetIds) {
        // The schedule is loaded once and shared by every id in this batch. The next tick is
        // queued afterwards so the chain keeps running after a system-driven update.
        CourseSchedule schedule = WidgetHelper.loadSchedule(context);
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id, schedule);
        }
        WidgetHelper.scheduleNextTick(context);
    }

    /**
     * Fires when the user resizes a widget. A redraw is needed because the layout choice in
     * updateWidget depends on the new minimum size.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                                int appWidgetId, Bundle newOptions) {
        updateWidget(context, appWidgetManager, appWidgetId, WidgetHelper.loadSchedule(context));
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean isTick = Objects.equals(intent.getAction(), ACTION_TICK);
        boolean isUserPresent = Objects.equals(intent.getAction(), Intent.ACTION_USER_PRESENT);
        // Only the tick and unlock broadcasts are handled here. Everything else goes to the base
        // class, which dispatches the standard update, options, enable and disable callbacks.
        if (!isTick && !isUserPresent) { super.onReceive(context, intent); return; }
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        CourseSchedule schedule = WidgetHelper.loadSchedule(context);
        // Widgets of every size provider in this package are refreshed, not only this class's,
        // because they share one alarm. Only the tick reschedules, so an unlock refresh leaves the
        // alarm chain as it is.
        for (AppWidgetProviderInfo providerInfo : mgr.getInstalledProviders()) {
            if (Objects.equals(providerInfo.provider.getPackageName(), context.getPackageName())) {
                int[] ids = mgr.getAppWidgetIds(providerInfo.provider);
                for (int wid : ids) updateWidget(context, mgr, wid, schedule);
            }
        }
        if (isTick) WidgetHelper.scheduleNextTick(context);
    }

    // ---- 更新 ----

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int appWidgetId, CourseSchedule schedule) {
        // 按尺寸选择 layout
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Missing options or a zero width or height keep the default layout. With sizes in dp:
        // 100×100 gives 1x1, 200×100 gives 2x1, 200×200 gives 2x2 and 300×300 gives 4x4, while
        // 300×200 matches no branch and also keeps the default.
        int layout = R.layout.home_widget_layout;
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            if (minWidth > 0 && minHeight > 0) {
                if (minWidth < 110 && minHeight < 110) {
                    layout = R.layout.home_widget_layout_1x1;
                } else if (minHeight < 110) {
                    layout = R.layout.home_widget_layout_2x1;
                } else if (minWidth < 250) {
                    layout = R.layout.home_widget_layout_2x2;
                } else if (minHeight >= 250) {
                    layout = R.layout.home_widget_layout_4x4;
                }
            }
        }
        // Only the 1x1 layout counts as small, which switches to shorter titles and status text.
        boolean small = (layout == R.layout.home_widget_layout_1x1);
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);

        // NEW_TASK is required to start an activity from outside an activity context. CLEAR_TOP
        // reuses an existing MainActivity instead of stacking another.
        Intent launchIntent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingLaunch = PendingIntent.getActivity(context, REQUEST_CODE_LAUNCH,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.root, pendingLaunch);

        // The tap target is already set, so even the status view opens the app.
        if (schedule == null) {
            showStatus(views, small, "还没有课表", "打开 App 同步一次");
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        // The returned entry may have started already or still lie ahead, as the inClass check
        // below tells apart. Null leads to a hint chosen by schedule.status.
        CourseEntry cur = CourseSchedule.currentEntry(schedule);
        if (cur == null) {
            switch (schedule.status) {
                case "no_login":
                    showStatus(views, small, "还没登录", "打开 App 登录学校账号");
                    break;
                case "no_tt":
                    showStatus(views, small, "还没有课表", "打开 App 同步一次");
                    break;
                default:
                    showStatus(views, small, "最近没有课", "打开 App 刷新一次课表");
                    break;
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }
        String courseName = cur.courseName;
        String teacher    = cur.teacher;
        String place      = cur.place;
        String room       = cur.room;
        String note       = cur.note;
        long now = System.currentTimeMillis();
        long startMs = cur.startMillis;
        long endMs   = cur.endMillis;

        // 显示当前或下一节课
        views.setViewVisibility(R.id.widget_course_layout, View.VISIBLE);
        views.setViewVisibility(R.id.widget_empty_layout, View.GONE);
        // An empty place shows a dash so the pill never renders blank.
        views.setTextViewText(R.id.widget_pill_place, place.isEmpty() ? "—" : place);

        views.setTextViewText(R.id.widget_course_time, formatTime(startMs) + "–" + formatTime(endMs));

        // Teacher and room are joined with a middle dot, skipping empty ones; if both are empty, a
        // dash is shown.
        List<String> teacherParts = new ArrayList<>(2);
        if (teacher.length() > 0) teacherParts.add(teacher);
        if (room.length() > 0) teacherParts.add(room);
        views.setTextViewText(R.id.widget_course_teacher, teacherParts.isEmpty() ? "—" : String.join(" · ", teacherParts));

        List<String> detailParts = new ArrayList<>(3);
        if (courseName.length() > 0) detailParts.add(courseName);
        // Duration is truncated to whole minutes: 08:00 to 09:35 is 5,700,000 ms, giving 95. A
        // zero or negative span adds no duration part.
        int durMin = (int) ((endMs - startMs) / 60000L);
        if (durMin > 0) detailParts.add(schedule.localize(durMin + " 分钟", durMin + " min"));
        if (note.length() > 0) detailParts.add(note);
        views.setTextViewText(R.id.widget_course_detail, String.join(" · ", detailParts));

        // A lesson whose start is not after now counts as in progress, and the static status label
        // replaces the countdown.
        boolean inClass = startMs <= now;
        if (inClass) {
            views.setViewVisibility(R.id.widget_course_countdown, View.GONE);
            views.setViewVisibility(R.id.widget_course_status, View.VISIBLE);
            views.setTextViewText(R.id.widget_course_status, small ? schedule.localize("上课", "Now") : schedule.localize("正在上课", "In class"));
        } else {
            views.setViewVisibility(R.id.widget_course_status, View.GONE);
            views.setViewVisibility(R.id.widget_course_countdown, View.VISIBLE);
            // The chronometer counts against elapsedRealtime, so the wall-clock start is
            // converted. A lesson 10 minutes away gives base = elapsedRealtime + 600,000, and the
            // view counts down from 10:00 on its own between redraws.
            long base = startMs - now + SystemClock.elapsedRealtime();
            String format = small ? "%s" : schedule.localize("还有 %s", "%s to go");
            views.setChronometer(R.id.widget_course_countdown, base, format, true);
            views.setChronometerCountDown(R.id.widget_course_countdown, true);
        }

        // 接下来最多 2 节
        List<CourseEntry> futureCourses = new ArrayList<>();
        // Later lessons are those starting after the shown one, taken in the order
        // schedule.lessons holds them; nothing here sorts them.
        for (CourseEntry e : schedule.lessons) {
            if (e.startMillis > startMs) {
                futureCourses.add(e);
            }
        }
        int maxUpcoming = 2;
        List<CourseEntry> upcomingList;
        // When more than two qualify, only the first two are kept; otherwise all are copied.
        if (maxUpcoming < futureCourses.size()) {
            upcomingList = new ArrayList<>(maxUpcoming);
            for (CourseEntry e : futureCourses) {
                upcomingList.add(e);
                if (upcomingList.size() == maxUpcoming) break;
            }
        } else {
            upcomingList = new ArrayList<>(futureCourses);
        }
        if (upcomingList.isEmpty()) {
            views.setViewVisibility(R.id.widget_upcoming_frame, View.GONE);
            views.setViewVisibility(R.id.widget_upcoming1_layout, View.GONE);
            views.setViewVisibility(R.id.widget_upcoming2_layout, View.GONE);
        } else {
            views.setViewVisibility(R.id.widget_upcoming_frame, View.VISIBLE);
            views.setTextViewText(R.id.widget_upcoming_frame, schedule.localize("接下来", "UP NEXT"));
            int[] layoutIds = new int[]{R.id.widget_upcoming1_layout, R.id.widget_upcoming2_layout};
            int maxSlots = 2;
            // Each of the two fixed slots is either filled or hidden, so a single upcoming lesson
            // hides the second row instead of leaving the layout's default content there.
            for (int i = 0; i < maxSlots; i++) {
                CourseEntry next = (i < upcomingList.size()) ? upcomingList.get(i) : null;
                if (next == null) {
                    views.setViewVisibility(layoutIds[i], View.GONE);
                    continue;
                }
                String ntNote     = next.note;
                String ntTeacher  = next.teacher;
                String ntPlace    = next.place;
                long ntStart      = next.startMillis;
                views.setViewVisibility(layoutIds[i], View.VISIBLE);
                List<String> nextParts = new ArrayList<>(4);
                if (ntNote.length() > 0) nextParts.add(ntNote);
                // The start time is always present. Note, place and teacher are added only when
                // non-empty, all joined by spaces.
                nextParts.add(formatTime(ntStart));
                if (ntPlace.length() > 0) nextParts.add(ntPlace);
                if (ntTeacher.length() > 0) nextParts.add(ntTeacher);
                views.setTextViewText(layoutIds[i], String.join(" ", nextParts));
            }
        }
        // Nothing reaches the host until this call; each earlier setter only records an action on
        // the RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Swaps the course block for the empty-state block. On the small layout the three known titles
     * get shorter forms; any other title, and every subtitle, passes through unchanged.
     */
    public static void showStatus(RemoteViews views, boolean small, String title, String subtitle) {
        views.setViewVisibility(R.id.widget_course_layout, View.GONE);
        views.setViewVisibility(R.id.widget_empty_layout, View.VISIBLE);
        String displayTitle = title;
        if (small) {
            // 小尺寸用短标题
            switch (title) {
                case "还没有课表": displayTitle = "无课表"; break;
                case "还没登录": displayTitle = "未登录"; break;
                case "最近没有课": displayTitle = "没课"; break;
                default: break;
            }
        }
        views.setTextViewText(R.id.widget_empty_title, displayTitle);
        views.setTextViewText(R.id.widget_empty_subtitle, subtitle);
    }

    public static String formatTime(long ms) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        // Output is 24-hour HH:mm in the device's default time zone.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ms));
    }

    /**
     * onReceive and onDisabled both identify the tick alarm by this action together with
     * REQUEST_CODE_TICK.
     */
    public static final String ACTION_TICK = "com.baonikebiao.baonikebiao_app.WIDGET_TICK";
    public static final int REQUEST_CODE_TICK = 35608;
    private static final int REQUEST_CODE_LAUNCH = 35607;
}
