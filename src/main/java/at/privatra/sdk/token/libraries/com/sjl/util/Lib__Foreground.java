/*
 * Tracks whether an Android app is in the foreground by keeping a list of started activities
 * through lifecycle callbacks on one shared instance. A start while marked background switches to
 * foreground and notifies listeners. Stopping the last started activity marks background and
 * notifies them. An init or a get overload taking an Application or Context must run once before
 * the no-argument get.
 */
package at.privatra.sdk.token.libraries.com.sjl.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Lib__Foreground implements Application.ActivityLifecycleCallbacks {
    public interface Listener {
        void onBecameForeground();
        void onBecameBackground();
    }

    /**
     * Created and registered with the application by init; later init calls return it without
     * registering again.
     */
    private static Lib__Foreground instance;

    /**
     * True only after a start that moved the app out of background; any start while already in
     * foreground resets it to false.
     */
    private boolean didEnterForeground;

    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop iterates over
     * a snapshot.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Starts false, so the first activity start after registration fires no onBecameForeground.
     */
    private boolean        background      = false;
    /**
     * One entry per started activity instance, so a new instance of the same class that starts
     * before the old one stops keeps the app in the foreground.
     */
    private List<Activity> startedActivities = new ArrayList<>(3);

    public static Lib__Foreground get(Application application) {
        if (instance == null) {
            init(application);
        }
        return instance;
    }

    public static Lib__Foreground init(Application application) {
        if (instance == null) {
            instance = new Lib__Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The contains check keeps a repeated start of the same instance from adding a duplicate
        // that a single stop would not remove.
        if (!startedActivities.contains(activity))
            startedActivities.add(activity);

        if (background) {
            background = false;
            didEnterForeground = true;
            for (Listener l : listeners) {
                // An exception from a listener is swallowed, so the remaining listeners are still
                // notified.
                try {
                    l.onBecameForeground();
                } catch (Exception exc) {
                }
            }
        } else {
            didEnterForeground = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities.remove(activity);
        // For example, with A and B started, stopping A leaves one entry and nothing happens;
        // stopping B leaves zero, so the app is marked background.
        if (startedActivities.size() == 0) {
            background = true;
            for (Listener l : listeners) {
                try {
                    l.onBecameBackground();
                } catch (Exception exc) {
                }
            }
        }
    }

    public static Lib__Foreground get(Context ctx) {
        if (instance == null) {
            // If the application context is not an Application, no instance can be created and
            // IllegalStateException is thrown.
            Context appContext = ctx.getApplicationContext();
            if (appContext instanceof Application) {
                return init((Application)appContext);
            }
            throw new IllegalStateException("Foreground is not initialised and cannot obtain the Application object");
        }
        return instance;
    }

    public static Lib__Foreground get() {
        if (instance == null)
            throw new IllegalStateException("Foreground is not initialised - invoke " +
                           "at least once with parameterised init/get");
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public boolean getApplicationDidEnterForeground() {
        return didEnterForeground;
    }

    public boolean isBackground() {
        return background;
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
