/*
 * Runs a singleton plugin host that, once bootstrapped with the Application, waits for the first
 * activity to be created, then builds a shared Volley request queue, scans the app's dex for
 * annotated classes under the plugin package prefix and instantiates them as services or service
 * plugins. Services get the queue, then each service and service plugin has an annotated
 * initializer called with matching services, and each service plugin is handed to the service
 * named in its annotation. Afterwards every activity lifecycle callback is forwarded to each
 * service that supplies a listener, and callers fetch services by id through getService.
 */
package com.dordenix.aether;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.core.AetherServicePlugin;
import com.dordenix.aether.core.ServiceNotFoundException;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.HashMap;

public class AetherSDK implements Application.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = "aether";
    /**
     * Set once by bootstrap and never cleared; while it is null, getService throws.
     */
    private static AetherSDK _instance;
    public static final String VERSION = "1.0.5";

    private RequestQueue mRequestQueue;
    /**
     * Services keyed by annotation id; filled during loadPlugins, so empty until the first
     * activity has been created.
     */
    private HashMap<String, AetherServicePlugin> mServices = new HashMap<>();
    /**
     * Service plugins keyed by "serviceId:.:pluginId", each holding the class and its instance;
     * only a staging area, emptied at the end of injectDependencies.
     */
    private HashMap<String, AbstractMap.SimpleEntry<Class<?>, Object>> mServicePlugins = new HashMap<>();

    private boolean initialized = false;

    /** Look up a registered service */
    public static AetherServicePlugin getService(String id) throws ServiceNotFoundException {
        // Fails when bootstrap has not run, when the id is unknown, and also in the window before
        // the first activity is created and plugins are loaded.
        if (!(_instance != null && _instance.mServices.containsKey(id))) {
            throw new ServiceNotFoundException(id + " not found.");
        }
        return _instance.mServices.get(id);
    }

    private AetherSDK() {
    }

    /** Service Framework Start */
    public static void bootstrap(Context ctx) {
        // Later calls are ignored, so the callbacks are registered only once. The cast requires
        // the given context to be the Application itself.
        if (_instance == null) {
            _instance = new AetherSDK();
            Application app = (Application)ctx;
            app.registerActivityLifecycleCallbacks(_instance);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Setup runs lazily on the first created activity, using it as the context. The queue must
        // exist before loadPlugins, because registerService hands it to each service.
        if (!initialized) {
            initNetwork(activity);
            loadPlugins(activity);
            initialized = true;
        }
        // Services registered just above also receive onActivityCreated for this first activity.
        for(AetherServicePlugin svc : mServices.values()) {
            Application.ActivityLifecycleCallbacks activityListener = svc.getActivityListener();
            if (activityListener != null) {
                activityListener.onActivityCreated(activity, savedInstanceState);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Same forwarding as onActivityCreated; services that return no listener are skipped.
        for(AetherServicePlugin svc : mServices.values()) {
            Application.ActivityLifecycleCallbacks activityListener = svc.getActivityListener();
            if (activityListener != null) {
                activityListener.onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for(AetherServicePlugin svc : mServices.values()) {
            Application.ActivityLifecycleCallbacks activityListener = svc.getActivityListener();
            if (activityListener != null) {
                activityListener.onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for(AetherServicePlugin svc : mServices.values()) {
            Application.ActivityLifecycleCallbacks activityListener = svc.getActivityListener();
            if (activityListener != null) {
                activityListener.onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for(AetherServicePlugin svc : mServices.values()) {
            Application.ActivityLifecycleCallbacks activityListener = svc.getActivityListener();
            if (activityListener != null) {
                activityListener.onActivityStopped(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for(AetherServicePlugin svc : mServices.values()) {
            Application.ActivityLifecycleCallbacks activityListener = svc.getActivityListener();
            if (activityListener != null) {
                activityListener.onActivitySaveInstanceState(activity, outState);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for(AetherServicePlugin svc : mServices.values()) {
            Application.ActivityLifecycleCallbacks activityListener = svc.getActivityListener();
            if (activityListener != null) {
                activityListener.onActivityDestroyed(activity);
            }
        }
    }

    /** Create a volley request queue */
    private void initNetwork(Context context) {
        // Disk cache of 1024 * 1024 bytes (1 MiB) in the app cache directory.
        Cache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);

        Network network = new BasicNetwork(new HurlStack());

        mRequestQueue = new RequestQueue(cache, network);

        // Started before any service receives the queue.
        mRequestQueue.start();
    }

    /** Load the service plugins */
    private void loadPlugins(Context ctx) {
        Log.i(LOG_TAG, "Aether SDK is loading plugins... ");

        try {
            // Opens the installed APK so every class name in it can be enumerated.
            DexFile dexFile = new DexFile(ctx.getApplicationInfo().sourceDir);
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

            Enumeration<String> entries = dexFile.entries();
            while (entries.hasMoreElements()) {
                String findName = entries.nextElement();
                try {
                    // The prefix match ignores case and also catches names such as
                    // "com.dordenix.aether.plugins.Foo"; matching classes without the AetherPlugin
                    // annotation are then ignored.
                    if (findName.toLowerCase().startsWith("com.dordenix.aether.plugin")) {
                        Class<?> loadedClass = classLoader.loadClass(findName);
                        AetherPlugin ann = loadedClass.getAnnotation(AetherPlugin.class);
                        if (ann != null) {
                            // Annotation types other than Service and ServicePlugin are skipped.
                            // Registration follows dex enumeration order, which decides which of
                            // two classes with the same id wins.
                            if (ann.type() == AetherPluginType.Service) {
                                registerService(ann.id(), loadedClass);
                            } else if (ann.type() == AetherPluginType.ServicePlugin) {
                                registerServicePlugin(ann.id(), ann.svc(), loadedClass);
                            }
                        }
                    }
                } catch (ClassNotFoundException e) {
                    // A class that cannot be loaded is logged and skipped; the scan continues.
                    Log.w(LOG_TAG, "Error loading class " + findName, e);
                }
            }
            dexFile.close();

            // Runs only after the whole scan, so initializers can see every service regardless of
            // class order. An IOException while opening the dex skips this entirely, leaving no
            // services; a RuntimeException from an initializer is not caught here.
            injectDependencies();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error loading plugins... some services will be unavailable.", e);
        }
    }

    /** Initialize a Service.
     *
     *  Service plugins should be attached to the service:
     *
     *  eg:
     *
     *      @AetherPlugin(svc="MyService", id="MyServicePlugin1", type= AetherPluginType.ServicePlugin)
     *
     *  The plugin id must be unique within its service.
     */
    private void registerService(String id, Class<?> loadedClass) {
        try {
            // The first registration of an id wins; later classes with the same id are never
            // instantiated.
            if (mServices.containsKey(id)) {
                Log.w(LOG_TAG, "Skipping duplicate service " + id);
                return;
            }
            Log.i(LOG_TAG, "Registering Aether Service " + id);
            // Needs an accessible no-arg constructor; a class that is not an AetherServicePlugin
            // fails the cast, and any such failure is caught below and only logged, leaving the id
            // unregistered.
            AetherServicePlugin svc = (AetherServicePlugin)loadedClass.newInstance();
            mServices.put(id, svc);
            svc.setRequestQueue(mRequestQueue);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error loading service " +  id, e);
        }
    }

    private void registerServicePlugin(String id, String serviceId, Class<?> loadedClass) {
        try {
            // Example: svc "MyService" with id "P1" gives "MyService:.:P1", so the same plugin id
            // may appear under different services.
            String pluginId = serviceId + ":.:" + id;

            if (mServicePlugins.containsKey(pluginId)) {
                Log.w(LOG_TAG, "Skipping duplicate service plugin " + pluginId);
                return;
            }

            Log.i(LOG_TAG, "Registering plugin " + pluginId);
            Object svcPlugin = loadedClass.newInstance();
            // The class is kept with the instance so both can be passed to the service's
            // registerPlugin later.
            mServicePlugins.put(pluginId, new AbstractMap.SimpleEntry<Class<?>, Object>(loadedClass, svcPlugin));
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error loading service plugin " + id + " of service " + serviceId, e);
        }
    }

    /** Service Dependency Injection */
    private void injectDependencies() {
        // Give services a chance to use other services
        for(AetherServicePlugin svc : mServices.values()) {
            // All services are initialized before any service plugin, and both draw their
            // arguments from mServices.
            runInitializerMethod(svc);
        }

        // Give service plugins a chance to use services
        for(Object svcPlugin : mServicePlugins.values()) {
            runInitializerMethod(svcPlugin);
        }

        // Attach service_plugin => service
        for(String pluginId : mServicePlugins.keySet()) {
            AbstractMap.SimpleEntry<Class<?>, Object> pluginSvc = mServicePlugins.get(pluginId);

            // split takes a regular expression, so ":.:" matches a colon, any one character and a
            // colon; "MyService:.:P1" yields ["MyService", "P1"].
            String[] splitId = pluginId.split(":.:");
            String serviceId = splitId[0];
            String svcPluginId = splitId[1];

            // A plugin whose service was never registered is attached nowhere and is dropped by
            // the clear below.
            if (mServices.containsKey(serviceId)) {
                mServices.get(serviceId).registerPlugin(svcPluginId, pluginSvc.getKey(), pluginSvc.getValue());
            }
        }
        mServicePlugins.clear();
    }
    /**
     * Calls the first method carrying AetherPluginInitializer among those declared directly on the
     * object's class; inherited methods are not searched, and getDeclaredMethods has no defined
     * order. Each parameter gets a registered service whose class is assignable to the parameter
     * type, the last match in map iteration order winning; a parameter with no match gets null.
     * Any failure in the call is rethrown unchecked and escapes loadPlugins.
     */
    private void runInitializerMethod(Object svc) {
        Method[] methods = svc.getClass().getDeclaredMethods();
        for (Method method : methods) {
            if(method.getAnnotation(AetherPluginInitializer.class) != null) {
                Class<?>[] methodParams = method.getParameterTypes();
                Object[] args = new Object[methodParams.length];
                for (int i = 0; i < methodParams.length; i++) {
                    Class<?> methodParam = methodParams[i];
                    for(AetherServicePlugin svcPlugin : mServices.values()) {
                        if (methodParam.isAssignableFrom(svcPlugin.getClass())) {
                            args[i] = svcPlugin;
                        }
                    }
                }
                try {
                    method.invoke(svc, args);
                }catch (Exception e) {
                    throw new RuntimeException("Unable to call initializer", e);
                }
                break;
            }
        }
    }
}
