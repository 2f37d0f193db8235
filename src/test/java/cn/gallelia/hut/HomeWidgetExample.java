package cn.gallelia.hut;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric stands for the launcher: this stores the schedule of -Dschedule=FILE where the app
 * stores it, adds one widget of each size provider at the size its widget info declares, lets the
 * provider draw it and prints the texts it shows. The tests use the same launcher part.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetExample {
    static int nextId = 1;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(app());
    }

    static void store(String json) {
        app().getSharedPreferences("widget", 0).edit().putString("schedule", json).commit();
    }

    /** The widget providers the manifest registers, sized as their widget infos declare. */
    static List<AppWidgetProviderInfo> install() throws Exception {
        PackageManager pm = app().getPackageManager();
        List<AppWidgetProviderInfo> infos = new ArrayList<>();
        for (ResolveInfo r : pm.queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(app().getPackageName()), PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = r.activityInfo.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            while (xml.next() != XmlPullParser.START_TAG) {}
            TypedArray a = app().obtainStyledAttributes(Xml.asAttributeSet(xml),
                    new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(app(), r.activityInfo.name);
            info.minWidth = a.getDimensionPixelSize(0, 0);
            info.minHeight = a.getDimensionPixelSize(1, 0);
            shadowOf(manager()).addInstalledProvider(info);
            infos.add(info);
        }
        return infos;
    }

    static Bundle size(int width, int height) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        return options;
    }

    /** Binds a widget, enables the provider with its first one, then asks it to draw. */
    static int addWidget(AppWidgetProviderInfo info) throws Exception {
        int id = nextId++;
        manager().bindAppWidgetIdIfAllowed(id, info.provider, size(info.minWidth, info.minHeight));
        if (manager().getAppWidgetIds(info.provider).length == 1) send(info.provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED, null);
        send(info.provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        return id;
    }

    /** Delivers a broadcast to the receiver class the manifest names, as Android does. */
    static void send(ComponentName provider, String action, Intent extras) throws Exception {
        Intent intent = new Intent(action).setComponent(provider);
        if (extras != null) intent.putExtras(extras);
        ((BroadcastReceiver) Class.forName(provider.getClassName()).getConstructor().newInstance()).onReceive(app(), intent);
    }

    static View view(int id) {
        return shadowOf(manager()).getViewFor(id);
    }

    /** The texts a widget shows, in order. */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return " | " + ((TextView) v).getText();
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("schedule");
        if (file != null) store(Files.readString(Paths.get(file)));
        for (AppWidgetProviderInfo info : install()) {
            System.out.println(info.provider.getShortClassName() + texts(view(addWidget(info))));
        }
    }
}
