/*
 * The test class extends AbstractTrace so it can call the i, e, w and d loggers directly and set
 * isLogActivate and LogFolder itself. Each tag logs into java_<tag>_1.txt and moves on to
 * java_<tag>_2.txt once the first file holds 10000 lines. Another test checks that a tag's log
 * files can be copied to another folder and then deleted.
 */
package com.almevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 24: the test itself is the subclass that traces. */
@RunWith(RobolectricTestRunner.class)
public class AbstractTraceTest extends AbstractTrace {

    private File first;
    private File second;

    @Before
    public void activate() {
        // Turns on file logging and points it at the application's log folder before each test;
        // the @After method turns it off again.
        isLogActivate = true;
        LogFolder = GetApplicationLogFolder(RuntimeEnvironment.getApplication());
        first = new File(LogFolder, "java_App_1.txt");
        second = new File(LogFolder, "java_App_2.txt");
    }

    @After
    public void deactivate() {
        isLogActivate = false;
    }

    private static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    private static void fill(File file, int lines) throws Exception {
        try (FileWriter out = new FileWriter(file)) {
            for (int i = 0; i < lines; i++) {
                out.write("old\n");
            }
        }
    }

    @Test
    public void linesGoToTwoRotatingFiles() throws Exception {
        i("App", "Main.java", "start", "first line");
        // A line ends with the level, then file::method, then the message.
        assertTrue(lines(first).get(0).endsWith(" INFO Main.java::start first line"));
        assertFalse(second.exists());

        // With 10000 lines already in the first file, the next message goes to the second file.
        fill(first, 10000);
        e("App", "Main.java", "run", "into the second file");
        assertTrue(lines(second).get(0).endsWith(" ERROR Main.java::run into the second file"));

        // The new line brings the second file to 10000 lines; the check then expects the first
        // file to hold exactly those 10000 lines, with the new message last, and the second file
        // to be gone.
        fill(second, 9999);
        w("App", "Main.java", "run", "second file full");
        List<String> rotated = lines(first);
        assertEquals(10000, rotated.size());
        assertTrue(rotated.get(9999).endsWith("WARNING Main.java::run second file full"));
        assertFalse(second.exists());

        isLogActivate = false;
        // With logging off, the message must not create a file for the tag.
        d("Off", "Main.java", "run", "logcat only");
        assertFalse(new File(LogFolder, "java_Off_1.txt").exists());
    }

    @Test
    public void logsAreExtractedAndDeleted() throws Exception {
        fill(first, 2);
        fill(second, 1);
        File elsewhere = new File(RuntimeEnvironment.getApplication().getCacheDir(), "extract");

        // Extraction copies both files of the tag into the given folder, which does not exist
        // beforehand, and leaves the originals in place.
        extractJavaLog("App", elsewhere.getAbsolutePath());
        assertEquals(2, lines(new File(elsewhere, "java_App_1.txt")).size());
        assertEquals(1, lines(new File(elsewhere, "java_App_2.txt")).size());
        assertTrue(first.exists());

        deleteJavaLog("App");
        assertFalse(first.exists());
        assertFalse(second.exists());
    }
}
