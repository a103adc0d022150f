package com.dordenix.aether;

import android.app.Activity;
import android.content.Context;

import com.dordenix.aether.host.AetherBackend;
import com.dordenix.aether.host.AetherHost;
import com.dordenix.aether.plugin.auth.AetherIdentity;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.mediation.MediationService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app started in its host against the stand-in back end, with its listeners recorded. */
public class App {
    public final AetherBackend backend;
    public AuthService auth;
    public MediationService mediation;
    public Events events;
    public ActivityController<Activity> activity;

    public App() throws Exception {
        backend = new AetherBackend();
        backend.registerApiKey("app-key");
        restart();
    }

    /** A new process of the app on the same device. */
    public void restart() throws Exception {
        activity = AetherHost.start();
        auth = (AuthService) AetherSDK.getService("auth");
        auth.overrideEndpoint(backend.url());
        mediation = (MediationService) AetherSDK.getService("mediation");
        events = new Events();
        auth.registerListener(events);
        mediation.registerListener(events);
    }

    public void signIn() {
        auth.authenticate("app-key", "secret", new String[] {"mediation", "telemetry"}, (AetherIdentity) null);
    }

    /** Signs in and waits until the providers have their configs. */
    public void signInWithProviders() {
        signIn();
        Events.until(() -> file("providers.json").exists());
    }

    /** A launch screen: an activity that is created, then finished and collected as the app goes on. */
    public static void launchScreen(Consumer<Activity> created) {
        ActivityController<Activity> launch = Robolectric.buildActivity(Activity.class).setup();
        created.accept(launch.get());
        WeakReference<Activity> gone = new WeakReference<>(launch.get());
        launch.pause().stop().destroy();
        launch = null;
        Events.until(() -> {
            System.gc();
            return gone.get() == null;
        });
    }

    public static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
