package com.mibetia.dict;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Test helpers: the sample dictionary in its installed place.
 */
public class TestData {

    /** Where DatabaseManager looks for the dictionary (fixed when it is first used). */
    public static File dictionaryFile() throws Exception {
        Field location = DatabaseManager.class.getDeclaredField("dbLocation");
        location.setAccessible(true);
        return new File((String) location.get(DatabaseManager.getInstance()));
    }

    public static File installDictionary() throws Exception {
        File target = dictionaryFile();
        target.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/data/engrus.dict"), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }
}
