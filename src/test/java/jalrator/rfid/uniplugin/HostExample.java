package jalrator.rfid.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

/**
 * An example, not a test: it plays the uni-app host for RfidModule. It reads the calls file named
 * by the system property "calls", one JavaScript call a line ("method" or "method {json}", or
 * "wait ms" to run the main looper that long), and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The page the module runs in: an Activity with every permission granted. */
    static UniSDKInstance page(Activity activity) {
        shadowOf(activity.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH",
                "android.permission.ACCESS_WIFI_STATE", "android.permission.CHANGE_WIFI_STATE",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
        return new UniSDKInstance() {
            public Context getContext() {
                return activity;
            }

            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                System.out.println("event " + eventName + " " + JSON.toJSONString(params));
            }
        };
    }

    static UniJSCallback printer(String name) {
        return new UniJSCallback() {
            public void invoke(Object data) {
                System.out.println("callback " + name + " " + JSON.toJSONString(data));
            }

            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /** Runs the main looper for ms in real time, as a device would. */
    static void pump(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Calls a @UniJSMethod the way JavaScript does: JSON options, numbers and callbacks. */
    static Object call(RfidModule module, String name, String arg) throws Exception {
        for (Method m : RfidModule.class.getMethods()) {
            if (!m.getName().equals(name) || m.getAnnotation(UniJSMethod.class) == null) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == JSONObject.class) args[i] = JSON.parseObject(arg);
                else if (types[i] == int.class) args[i] = Integer.parseInt(arg.trim());
                else args[i] = printer(name);
            }
            return m.invoke(module, args);
        }
        throw new IllegalArgumentException("no method " + name);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RfidModule module = new RfidModule();
        module.mUniSDKInstance = page(activity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            if (parts[0].equals("wait")) {
                pump(Long.parseLong(arg));
                continue;
            }
            System.out.println("call " + line);
            System.out.println("return " + parts[0] + " " + JSON.toJSONString(call(module, parts[0], arg)));
        }
    }
}
