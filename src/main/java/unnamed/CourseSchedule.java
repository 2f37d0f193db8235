/*
 * Turns the stored schedule JSON into a status, a language and a list of CourseEntry objects. The
 * constructor fails if lessons is missing. localize picks text by the stored language, and
 * currentEntry picks the lesson the widget shows in one pass.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// App 存下的课表：状态、语言和各节课（顺序不限）
public final class CourseSchedule {
    public final String status;
    public final List<CourseEntry> lessons = new ArrayList<>();
    private final String lang;

    CourseSchedule(JSONObject o) throws JSONException {
        status = o.optString("status");
        lang = o.optString("lang");
        JSONArray a = o.getJSONArray("lessons");
        for (int i = 0; i < a.length(); i++) lessons.add(new CourseEntry(a.getJSONObject(i)));
    }

    public String localize(String zh, String en) {
        // Only the exact value "en" gives English; a missing lang reads as "" and gives Chinese.
        return lang.equals("en") ? en : zh;
    }

    /** The lesson in progress now, else the one that starts soonest after now; null when none is left. */
    public static CourseEntry currentEntry(CourseSchedule schedule) {
        long now = System.currentTimeMillis();
        CourseEntry next = null;
        for (CourseEntry e : schedule.lessons) {
            // The end is exclusive. The first in-progress lesson in list order returns at once,
            // even if others overlap it.
            if (e.startMillis <= now && now < e.endMillis) return e;
            // Example: lessons at +90, -60 and +50 minutes give +50, whatever their order.
            if (e.startMillis > now && (next == null || e.startMillis < next.startMillis)) next = e;
        }
        return next;
    }
}
