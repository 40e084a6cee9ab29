package ir.obdatec.app;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

/** Calls the ObdatecAndroid object that a running MainActivity registers, as the page would. */
final class ObdatecAndroid {
    private ObdatecAndroid() {}

    static Object call(MainActivity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(activity.getBridgeWebView()).getJavascriptInterface("ObdatecAndroid");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
