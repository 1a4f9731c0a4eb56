/*
 * Application subclass that keeps a static reference to itself, set in onCreate, so static helpers
 * can reach the application context for package data: manifest activities, version code and name,
 * and the app label. onCreate installs a global Picasso instance, sets the reference and then
 * calls initContext, which runs IocUtil.init and can be overridden. The static helpers need
 * onCreate to have run, since before it instance is null and context() throws
 * NullPointerException. getMainMenu and getCustomActionBar are defaults a subclass can override.
 */
package com.drabevo.vsuite.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.flow.model.flow.FlowBuilder;
import com.drabevo.vsuite.flow.model.menu.MenuItem;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

import static com.drabevo.vsuite.flow.model.flow.FlowBuilder.exitButton;
import static com.drabevo.vsuite.flow.model.flow.FlowBuilder.field;
import static com.drabevo.vsuite.flow.model.flow.FlowBuilder.form;
import static com.drabevo.vsuite.flow.model.menu.MenuItemBuilder.menuItem;

public class CoreApplication extends MultiDexApplication {

    private static CoreApplication instance;

    private static final String PRINTER_SERVICE = "com.ingenico.android.device.PRINTER";
    private static final String SAM_PACKAGE = "com.ingenico.android.device.sam.app";
    private static final String TARGET_PACKAGE = "com.ingenico.aecr";

    public static Context context() {
        return instance.getApplicationContext();
    }

    public static List<ActivityInfo> getActivities() {
        PackageManager pm = context().getPackageManager();
        String packageName = context().getPackageName();
        List<ActivityInfo> activities = new LinkedList<>();

        try {
            // On NameNotFoundException the stack trace is printed and an empty list is returned.
            PackageInfo packageInfo = pm.getPackageInfo(packageName,
                PackageManager.GET_ACTIVITIES);

            for (ActivityInfo a : packageInfo.activities) {
                activities.add(a);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return activities;
    }

    public static CoreApplication getInstance() {
        return instance;
    }

    /**
     * Matches by simple class name and returns the first hit in the order PackageManager lists
     * activities, so same-named classes in different packages resolve to the first one. Classes
     * that fail to load are skipped, and null means no match.
     */
    public static Class<? extends Activity> getManifestActivity(String activityName) {

        for (ActivityInfo ai : getActivities()) {
            try {
                Class<?> activityClass = Class.forName(ai.name);

                if (activityClass.getSimpleName().equals(activityName)) {
                    return (Class<? extends Activity>) activityClass;
                }

            } catch (ClassNotFoundException e) {
                // Do nothing
            }
        }

        return null;
    }

    /**
     * Returns the first listed activity assignable to superClass, which includes superClass
     * itself, or null if there is none.
     */
    public static <T> Class<? extends T> getManifestActivity(Class<T> superClass) {

        for (ActivityInfo ai : getActivities()) {
            try {
                Class<?> activityClass = Class.forName(ai.name);

                if (superClass.isAssignableFrom(activityClass)) {
                    return (Class<? extends T>) activityClass;
                }

            } catch (ClassNotFoundException e) {
                // Do nothing
            }
        }

        return null;
    }

    public static PackageInfo getPackageInfo() throws NameNotFoundException {
        return context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
    }

    /**
     * Falls back to 0 when the package lookup fails; getVersionName does the same with "n/a".
     */
    public static int getVersionCode() {
        try {
            return getPackageInfo().versionCode;
        } catch (NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName() {
        try {
            return getPackageInfo().versionName;
        } catch (NameNotFoundException e) {
            return "n/a";
        }
    }

    /**
     * Placeholder menu with one entry whose flow shows a single read-only, three-line field
     * carrying the not-configured instructions and an exit button.
     */
    public MenuItem getMainMenu() {
        return menuItem("Main Menu").items(
            menuItem(getString(R.string.main_menu_not_configured_title))
                .flow(
                    new FlowBuilder().title(getString(R.string.main_menu_not_configured_title))
                        .steps(
                            form()
                                .fields(field("").maxLines(3).readOnly()
                                    .placeHolder(getString(R.string.main_menu_not_configured_instructions)))
                                .buttons(exitButton())
                        )
                )
        ).create();
    }

    public static String getApplicationName() {
        ApplicationInfo applicationInfo = context().getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the label was given as literal text rather than a string resource,
        // and nonLocalizedLabel is used then.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context().getString(stringId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the VM policy with one that enables no checks.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Picasso.Builder builder = new Picasso.Builder(this);
        // The second argument is the HTTP disk cache's maximum size in bytes, here
        // Integer.MAX_VALUE, so this setting puts no practical bound on the cache.
        builder.downloader(new OkHttp3Downloader(this, Integer.MAX_VALUE));
        Picasso built = builder.build();
        // Indicators colour-mark each image by where it was loaded from, and logging writes
        // Picasso's debug output.
        built.setIndicatorsEnabled(true);
        built.setLoggingEnabled(true);
        // setSingletonInstance throws IllegalStateException if the global instance already exists,
        // so this must run before any other Picasso use.
        Picasso.setSingletonInstance(built);
        // Set before initContext so that code run from it can already call context().
        CoreApplication.instance = this;
        initContext();
    }

    protected void initContext() {
        IocUtil.init();
    }

    public Integer getCustomActionBar() {
        return null;
    }
}
