package jalrator.rfid.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.After;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.reader.ReaderStandIn;

/**
 * Plays the uni-app host for the module tests: a page over a Robolectric Activity that records
 * every global event and callback, and the reader stand-in in-process.
 */
public abstract class ModuleHarness {

    /** Global events and callback calls as "name" plus the map handed over. */
    protected final List<Object[]> seen = Collections.synchronizedList(new ArrayList<Object[]>());
    protected Activity activity;
    protected RfidModule module;
    protected ReaderStandIn reader;

    protected RfidModule newModule() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance base = HostExample.page(activity);
        module = new RfidModule();
        module.mUniSDKInstance = new UniSDKInstance() {
            public Context getContext() {
                return base.getContext();
            }

            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                seen.add(new Object[]{eventName, params});
            }
        };
        return module;
    }

    protected UniJSCallback callback(String name) {
        return new UniJSCallback() {
            public void invoke(Object data) {
                seen.add(new Object[]{name, data});
            }

            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    protected static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    /** Starts a stand-in R2000 reader with these tags and inits the module on it over TCP. */
    protected JSONObject initTcp(String readerConfig, String... tags) throws Exception {
        return initReader("R2000", readerConfig, tags);
    }

    /** The same with a stand-in speaking the given reader protocol. */
    protected JSONObject initReader(String protocol, String readerConfig, String... tags) throws Exception {
        reader = new ReaderStandIn(protocol, Arrays.asList(tags));
        return init(readerConfig, "TCP#ip='127.0.0.1',port=" + reader.listenTcp(0));
    }

    /** Inits the module from the two config strings and waits for the port to connect. */
    protected JSONObject init(String readerConfig, String portConfig) throws Exception {
        newModule();
        JSONObject ret = module.rfidSystemInit(json("{\"rfid\":\"" + readerConfig + "\",\"port\":\"" + portConfig + "\"}"), callback("init"));
        waitFor(() -> count("OnPortEvent", "portEven", "PORT_EVENT_CONNECTED") + count("OnPortEvent", "portEven", "PORT_EVENT_CONNECT_FAILED") > 0, 5000);
        return ret;
    }

    /** Maps handed to name whose key holds value. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> find(String name, String key, Object value) {
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (seen) {
            for (Object[] item : seen) {
                if (!item[0].equals(name)) continue;
                Map<String, Object> map = (Map<String, Object>) item[1];
                if (key == null || String.valueOf(value).equals(String.valueOf(map.get(key)))) list.add(map);
            }
        }
        return list;
    }

    protected int count(String name, String key, Object value) {
        return find(name, key, value).size();
    }

    protected int commands(int code) {
        synchronized (reader.commands) {
            return Collections.frequency(reader.commands, code);
        }
    }

    /** Kills the stand-in's tag at index through the module; a new inventory then reports only kept. */
    protected void killLeavesInventory(int index, String killed, String kept) throws Exception {
        module.rfidSystemKill(json("{\"epc\":\"" + killed + "\"}"), callback("kill"));
        assertTrue(waitFor(() -> reader.tags.get(index).killed, 3000));
        seen.clear();
        module.rfidSystemStart(callback("start"));
        assertTrue(waitFor(() -> count("start", "epc", kept) > 2, 5000));
        assertEquals(0, count("start", "epc", killed));
    }

    /** Runs the main looper in real time until the condition holds; false on time-out. */
    protected static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) return true;
            pump(10);
        }
        return condition.getAsBoolean();
    }

    protected static void pump(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    @After
    public void release() throws Exception {
        if (RfidModule.rfidSystem != null) {
            RfidModule.rfidSystem.Release();
            RfidModule.rfidSystem = null;
        }
        if (reader != null) reader.close();
    }
}
