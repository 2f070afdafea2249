package com.mibetia.dict;

import com.mibetia.dict.model.SourceRegistry;
import com.mibetia.dict.preference.PremiumStatus;
import com.mibetia.dict.wordlists.WordLists;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Observable;
import java.util.concurrent.Callable;

import android.content.Context;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test helpers: the app's singletons made anew for each test's application, and the sample
 * dictionary in its installed place.
 */
public class TestData {

    /** Call first in each test: Robolectric gives every test a new application, the singletons stay. */
    public static void reset() throws Exception {
        // Set before the new AppSettings is built.
        AppSettings.prefsName = "MibeTiaDictDatas";
        // Reflection makes a fresh instance bound to this test's application context.
        Constructor<AppSettings> constructor = AppSettings.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        setStatic(AppSettings.class, "instance", constructor.newInstance(StaticContextApplication.getAppContext()));
        // Cleared so nothing built for the previous test's application is kept.
        setStatic(PremiumStatus.class, "instance", null);
        setStatic(InAppBilling.class, "instance", null);
        // Closed so the next use opens again under the new application.
        WordLists.getInstance().close();
        DatabaseManager.getInstance().close();
        DatabaseManager.getInstance().setListener(null);
        SourceRegistry.getInstance().clear();
        // As in a new process, no screen or list of an earlier test's (left open) listens any more.
        for (Observable shared : new Observable[] {SourceRegistry.suggestionsChanged, SourceRegistry.statusChanged,
                SourceRegistry.selectAllChanged, SourceRegistry.deleteRequested, SourceRegistry.selectionChanged}) {
            // Test code keeps no observers across tests.
            shared.deleteObservers();
        }
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 400 rounds of 25 ms, about 10 seconds, then one last check that fails the test.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A static field, so the target object is null.
        field.set(null, value);
    }

    /** Where DatabaseManager looks for the dictionary (fixed when it is first used). */
    public static File dictionaryFile() throws Exception {
        Field location = DatabaseManager.class.getDeclaredField("dbLocation");
        location.setAccessible(true);
        // Reads the private path DatabaseManager keeps, so tests write exactly where it reads.
        return new File((String) location.get(DatabaseManager.getInstance()));
    }

    public static File installDictionary() throws Exception {
        File target = dictionaryFile();
        // The folder may not exist in a fresh application.
        target.getParentFile().mkdirs();
        // The path is relative to the working directory; REPLACE_EXISTING overwrites an earlier
        // test's copy.
        Files.copy(Paths.get("stubs/data/engrus.dict"), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }
}
