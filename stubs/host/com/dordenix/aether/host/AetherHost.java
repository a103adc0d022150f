/*
 * Stand-in for the Android host that includes the SDK, run under Robolectric: a process start
 * (the provider created with the Application) and one launched activity. Run as the project's
 * start command, it prints the SDK's log.
 */
package com.dordenix.aether.host;

import android.app.Activity;
import android.content.pm.ProviderInfo;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.internal.AetherContentProvider;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AetherHost {
    // The shown activity stays alive, as Android keeps it.
    private static ActivityController<Activity> sActivity;

    /** Starts the app as Android would: a new process, its providers, then the first activity. */
    public static ActivityController<Activity> start() throws ReflectiveOperationException {
        // A new process starts without the SDK singleton, which Robolectric keeps between tests.
        Field instance = AetherSDK.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        AetherSDK previous = (AetherSDK) instance.get(null);
        if (previous != null) {
            endProcess(previous);
        }
        instance.set(null, null);

        ProviderInfo info = new ProviderInfo();
        info.authority = "com.dordenix.aether.provider";
        new AetherContentProvider().attachInfo(RuntimeEnvironment.getApplication(), info);

        sActivity = Robolectric.buildActivity(Activity.class).setup();
        return sActivity;
    }

    /** What the end of the earlier process takes with it: its callbacks, threads and network. */
    private static void endProcess(AetherSDK sdk) throws ReflectiveOperationException {
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(sdk);
        Field queue = AetherSDK.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(sdk)).stop();
        Field services = AetherSDK.class.getDeclaredField("mServices");
        services.setAccessible(true);
        for (Object service : ((Map<?, ?>) services.get(sdk)).values()) {
            for (Field field : service.getClass().getDeclaredFields()) {
                if (ExecutorService.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    ((ExecutorService) field.get(service)).shutdownNow();
                }
            }
        }
    }

    @Test
    public void run() throws ReflectiveOperationException {
        ShadowLog.stream = System.out;
        start();
    }
}
