/*
 * One lesson from the stored schedule JSON, held as final fields. CourseSchedule builds one for
 * each element of its lessons array.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

// 一节课：小组件读的字段。缺少的文本读作 ""
public final class CourseEntry {
    public final String courseName;
    public final String teacher;
    public final String place;
    public final String room;
    public final String note;
    public final long startMillis;
    public final long endMillis;

    /**
     * Missing text keys become "" through optString. Both times use getLong, so a lesson without a
     * valid time throws, and so does the schedule that holds it.
     */
    CourseEntry(JSONObject o) throws JSONException {
        courseName = o.optString("courseName");
        teacher = o.optString("teacher");
        place = o.optString("place");
        room = o.optString("room");
        note = o.optString("note");
        startMillis = o.getLong("startMillis");
        endMillis = o.getLong("endMillis");
    }
}
