/*
 * Calls PushBridge only through reflection, so this code runs whether or not that class is
 * packaged. The class is looked up by name again on each call. When the class or the named static
 * method is missing, each forwarded call does nothing.
 */
package com.dorderia.manager;

import android.app.Activity;
import android.content.Context;

final class ManagerPush {
    private static Class<?> bridge() {
        try {
            return Class.forName("com.dorderia.manager.PushBridge");
        } catch (Exception missing) {
            return null;
        }
    }

    static boolean available() {
        return bridge() != null;
    }

    static void bind(Context context, String domain) {
        invoke("bind", new Class[] {Context.class, String.class}, context, domain);
    }

    static void clear(Context context) {
        invoke("clear", new Class[] {Context.class}, context);
    }

    static void settings(Activity activity, String domain) {
        invoke("settings", new Class[] {Activity.class, String.class}, activity, domain);
    }

    static void announcements(Activity activity) {
        invoke("announcements", new Class[] {Activity.class}, activity);
    }

    /**
     * The null receiver means the target must be a static method whose parameter types exactly
     * match types. Any lookup or invocation exception, including one thrown inside the bridge, is
     * swallowed.
     */
    private static void invoke(String name, Class<?>[] types, Object... values) {
        try {
            Class<?> bridge = bridge();
            if (bridge != null) bridge.getMethod(name, types).invoke(null, values);
        } catch (Exception ignored) { }
    }
}
