/*
 * Checks how the service list travels from SplServer to SplManager. SplScheduler fetches it and
 * stores it in SharedPreferences. SplManager.handleSpl then returns the entries for a manufacturer
 * and a channel, or null, with the cause left in getLastError.
 */
package cn.telvotec.mobile.opensdk.spl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.telvotec.example.host.SdkHost;
import cn.telvotec.mobile.opensdk.engine.SdkUtils;
import cn.telvotec.mobile.opensdk.engine.SplManager;
import cn.telvotec.stubs.spl.SplServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test must assign server, because tearDown stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class SplTest {
    private Context context;
    private SplServer server;

    @Before
    public void setUp() throws Exception {
        SdkHost.resetSdk();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        SdkHost.resetSdk();
        server.stop();
    }

    @Test(timeout = 20000)
    public void schedulerPullsAndStoresTheList() throws Exception {
        String manufacturer = SdkUtils.getManufacturer();
        // This list gives the manufacturer two entries: one for com.example.eidapp, and one whose
        // package field joins two names with "|".
        String list = SdkHost.serviceList(manufacturer, "com.example.eidapp", "com.example.a|com.example.b");
        server = SdkHost.startSpl(context, list);

        new SplScheduler(context).startUpdates();
        String stored = "";
        // Polls until the stored text equals the served list exactly. The test's 20-second timeout
        // ends the loop if it never does.
        while (!list.equals(stored)) {
            Thread.sleep(100);
            stored = context.getSharedPreferences("eID-Sign-Engine.localData", Context.MODE_PRIVATE)
                    .getString("SP_SPL_DATA", "");
        }
        // The scheduler's request carries a version_name field.
        assertTrue(server.getLastRequest().contains("\"version_name\""));

        // "all" returns every entry for the manufacturer, in list order. The second entry keeps
        // its joined names as one string, and its priority is "2".
        ArrayList<AppEntry> entries = SplManager.getInstance(context).handleSpl(manufacturer, "all", false);
        assertEquals(2, entries.size());
        assertEquals("com.example.eidapp", entries.get(0).getPkgNameList());
        assertEquals("ese", entries.get(0).getChannel());
        assertEquals("com.example.a|com.example.b", entries.get(1).getPkgNameList());
        assertEquals("2", entries.get(1).getPriority());
    }

    @Test(timeout = 20000)
    public void listThatIsNotJsonGivesError1() throws Exception {
        server = SdkHost.startSpl(context, "not a list");
        SplManager manager = SplManager.getInstance(context);
        // A body that is not JSON yields null and error "1".
        assertNull(manager.handleSpl(SdkUtils.getManufacturer(), "all", false));
        assertEquals("1", manager.getLastError());
    }

    @Test(timeout = 20000)
    public void listWithoutTheTargetGivesError2() throws Exception {
        server = SdkHost.startSpl(context, SdkHost.serviceList("othermaker", "com.example.eidapp", "com.example.a"));
        SplManager manager = SplManager.getInstance(context);
        // A list written only for "othermaker" has no entry for this manufacturer and channel,
        // which yields null and error "2".
        assertNull(manager.handleSpl(SdkUtils.getManufacturer(), "simeid", false));
        assertEquals("2", manager.getLastError());
    }
}
