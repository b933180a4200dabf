package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the React Native host (react-android's bridge loads native libraries built for Android
 * devices, so it cannot run on a JVM). It makes the ReactApplicationContext, creates the app's native
 * modules from its packages, tracks the current activity and forwards activity results. Whoever plays
 * the JS side calls @ReactMethods through callNativeMethod: they run on the host's native-modules
 * thread, as in React Native, and what a Promise resolves comes back as JS sees it (maps and lists);
 * events emitted on JS modules are kept for getEmittedEvents.
 */
public class ReactInstanceManager {
    private final ReactApplicationContext reactContext;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final Handler nativeModulesThread;
    private final List<Object[]> jsCalls = new CopyOnWriteArrayList<>();

    public ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        reactContext = new ReactApplicationContext(applicationContext, (proxy, method, args) -> {
            jsCalls.add(new Object[]{method.getName(), args});
            return null;
        });
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                modules.put(module.getName(), module);
            }
        }
        HandlerThread thread = new HandlerThread("mqt_native_modules");
        thread.setDaemon(true);
        thread.start();
        nativeModulesThread = new Handler(thread.getLooper());
    }

    /**
     * A JS call of moduleName.methodName(args). A number is converted for an Integer parameter; a
     * method whose last parameter is a Promise completes the future when it resolves, others when
     * they return.
     */
    public CompletableFuture<Object> callNativeMethod(String moduleName, String methodName, Object... args) {
        CompletableFuture<Object> result = new CompletableFuture<>();
        nativeModulesThread.post(() -> {
            try {
                NativeModule module = modules.get(moduleName);
                Method method = findReactMethod(module, moduleName, methodName);
                Class<?>[] types = method.getParameterTypes();
                boolean withPromise = types.length > 0 && types[types.length - 1] == Promise.class;
                // Missing arguments are left null here. React Native instead rejects a call whose
                // argument count does not match.
                Object[] values = Arrays.copyOf(args, types.length);
                for (int i = 0; i < args.length; i++) {
                    values[i] = fromJs(args[i], types[i]);
                }
                if (withPromise) {
                    values[types.length - 1] = (Promise) value -> result.complete(Arguments.toJava(value));
                }
                method.invoke(module, values);
                if (!withPromise) {
                    result.complete(null);
                }
            } catch (InvocationTargetException e) {
                result.completeExceptionally(e.getCause());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    /** The data of each event emitted so far under that name, oldest first. */
    public List<Object> getEmittedEvents(String eventName) {
        List<Object> events = new ArrayList<>();
        for (Object[] call : jsCalls) {
            Object[] args = (Object[]) call[1];
            if ("emit".equals(call[0]) && eventName.equals(args[0])) {
                events.add(Arguments.toJava(args[1]));
            }
        }
        return events;
    }

    public void onHostResume(Activity activity) {
        reactContext.onHostResume(activity);
    }

    public void onHostDestroy() {
        reactContext.onHostDestroy();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        reactContext.onActivityResult(activity, requestCode, resultCode, data);
    }

    private static Method findReactMethod(NativeModule module, String moduleName, String methodName) {
        if (module != null) {
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("no native method " + moduleName + "." + methodName);
    }

    private static Object fromJs(Object value, Class<?> type) {
        if (value instanceof Number && (type == int.class || type == Integer.class)) {
            return ((Number) value).intValue();
        }
        return value;
    }
}
