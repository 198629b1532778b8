// The host app's part around the SDK under Robolectric: it registers the eID service app
// stand-in's services for their bind intents, points the SDK's "spl" setting at a
// stand-in SPL server on loopback. Robolectric gives each test a new Application while the SDK's
// singletons (and the SPL scheduler's thread) outlive it, so resetSdk stops the scheduler and
// drops the singletons before a flow starts.
package cn.telvotec.example.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.telvotec.mobile.opensdk.authapi.TeIDAuthEngine;
import cn.telvotec.mobile.opensdk.engine.EidServiceLinker;
import cn.telvotec.mobile.opensdk.engine.EidServiceManager;
import cn.telvotec.mobile.opensdk.engine.PrefStore;
import cn.telvotec.mobile.opensdk.engine.SplManager;
import cn.telvotec.mobile.opensdk.internal.emss.EmssService;
import cn.telvotec.mobile.opensdk.openapi.TeIDSignEngine;
import cn.telvotec.mobile.opensdk.spl.SplScheduler;
import cn.telvotec.mobile.opensdk.spl.SplStore;
import cn.telvotec.stubs.eidapp.EidServiceApp;
import cn.telvotec.stubs.spl.SplServer;

import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class SdkHost {

    // What the package manager does on a phone: the explicit bind intents reach the app's binders.
    public static void install(Application app, EidServiceApp eidApp) {
        ShadowApplication shadow = shadowOf(app);
        shadow.setBindServiceCallsOnServiceConnectedDirectly(true);
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
        eidApp.getServices().forEach((className, binder) -> {
            ComponentName name = new ComponentName(eidApp.getPackageName(), className);
            shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
        });
    }

    // A service list naming pkgName for the device's manufacturer and otherPkg in the non-device list.
    public static String serviceList(String manufacturer, String pkgName, String otherPkg) {
        return "{\"version\":\"1\",\"updated_time\":\"20261216\",\"expired_time\":\"86400\","
                + "\"device_by\":{\"priority\":\"1\",\"pkg_list\":{\"" + manufacturer + "\":{\"pkg_name\":\"" + pkgName + "\"}}},"
                + "\"non_device_by\":{\"pkg_list\":[{\"name\":\"other\",\"channel\":\"ese\",\"pkg_name\":\"" + otherPkg + "\",\"priority\":\"2\"}]}}";
    }

    public static SplServer startSpl(Context context, String serviceList) throws Exception {
        SplServer server = new SplServer(SplScheduler.AES_KEY, serviceList);
        context.getSharedPreferences(EmssService.CONFIG_NAME, Context.MODE_PRIVATE).edit()
                .putString("spl", server.getUrl()).commit();
        return server;
    }

    public static void resetSdk() throws Exception {
        ExecutorService scheduler = (ExecutorService) field(SplScheduler.class, "splExecutor").get(null);
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler.awaitTermination(5, TimeUnit.SECONDS);
        }
        for (Class<?> type : new Class<?>[] {PrefStore.class, SplManager.class, SplStore.class,
                EidServiceManager.class, EidServiceLinker.class}) {
            field(type, "instance").set(null, null);
        }
        field(TeIDAuthEngine.class, "oneInstance").set(null, null);
        field(TeIDSignEngine.class, "oneInstance").set(null, null);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
