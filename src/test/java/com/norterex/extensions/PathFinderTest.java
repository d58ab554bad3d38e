/*
 * Runs PathFinder as a child process in a project whose mimjava/extensions folder already holds a
 * longer ext.zip. It checks the usage and missing-file errors before doing a real copy.
 */
package com.norterex.extensions;

import static com.norterex.extensions.ExtensionProjects.project;
import static com.norterex.extensions.ExtensionProjects.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PathFinderTest {

    private static final String MAIN = "com.norterex.extensions.PathFinder";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesFileIntoExtensionsDir() throws Exception {
        File dir = project(tmp, true, "ext.zip", "new", "../../../mimjava/extensions/ext.zip", "older and longer");

        assertTrue(run(255, dir, MAIN).contains("Usage: <fileToCopyToExtensionsDir>"));
        assertTrue(run(255, dir, MAIN, "absent.zip").contains("File does not appear to exist"));
        run(0, dir, MAIN, "ext.zip");

        // The old file was longer than "new", so an exact byte match shows that the copy replaced
        // it rather than overwriting only its start.
        assertArrayEquals("new".getBytes("UTF-8"),
                Files.readAllBytes(new File(dir, "../../../mimjava/extensions/ext.zip").toPath()));
    }
}
