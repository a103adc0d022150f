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

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AetherHost {

    /** Starts the app as Android would: a new process, its providers, then the first activity. */
    public static ActivityController<Activity> start() throws ReflectiveOperationException {
        // A new process starts without the SDK singleton, which Robolectric keeps between tests.
        Field instance = AetherSDK.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);

        ProviderInfo info = new ProviderInfo();
        info.authority = "com.dordenix.aether.provider";
        new AetherContentProvider().attachInfo(RuntimeEnvironment.getApplication(), info);

        return Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void run() throws ReflectiveOperationException {
        ShadowLog.stream = System.out;
        start();
    }
}
