package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import cn.gallelia.hut.HomeWidgetProvider;

// 小组件读 App 存下的课表（SharedPreferences "widget" 的 "schedule"），并定下一次刷新
public final class WidgetHelper {

    /** The stored schedule, or null when nothing, or nothing readable, is stored. */
    public static CourseSchedule loadSchedule(Context context) {
        String json = context.getSharedPreferences("widget", Context.MODE_PRIVATE).getString("schedule", null);
        if (json == null) return null;
        try {
            return new CourseSchedule(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** One inexact alarm at the next start or end of a stored lesson; none when nothing is ahead. */
    public static void scheduleNextTick(Context context) {
        CourseSchedule schedule = loadSchedule(context);
        if (schedule == null) return;
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (CourseEntry e : schedule.lessons) {
            if (e.startMillis > now) next = Math.min(next, e.startMillis);
            if (e.endMillis > now) next = Math.min(next, e.endMillis);
        }
        if (next == Long.MAX_VALUE) return;
        // The same intent that HomeWidgetProvider.onDisabled cancels.
        PendingIntent pi = PendingIntent.getBroadcast(context, HomeWidgetProvider.REQUEST_CODE_TICK,
                new Intent(context, HomeWidgetProvider.class).setAction(HomeWidgetProvider.ACTION_TICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, next, pi);
    }
}
