package com.solvoto.free_retrieve_prod_2547;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.communication.library.LibraryService;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManagerFactory;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in content server once, resets the app's singletons as a new process would, and
 * waits for background work the way the main looper would deliver it.
 */
public final class AppTestSupport {

    private static ContentServer server;

    private AppTestSupport() {
    }

    public static synchronized ContentServer server() throws Exception {
        if (server == null) {
            try {
                server = new ContentServer(new File("stubs/data"), ContentServer.PORT).start();
            } catch (BindException alreadyRunning) {
                // another test class loader started it
            }
        }
        return server;
    }

    public static void resetApp() throws Exception {
        for (Class<?> type : new Class<?>[] {KnowledgeApp.class, GuideService.class, LibraryService.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(PreferencesManagerFactory.class, "sharedInstance", null);
        setStatic(PreferencesManagerFactory.class, "appInstance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
