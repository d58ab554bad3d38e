/*
 * Runs BuilderM as a child process inside throwaway extension projects and checks what it prints
 * and leaves on disk. The tests cover the contents of the built dist/hello.zip, the copy into the
 * mimjava extensions folder, a build without mim.jar, and broken layouts that must fail with
 * status 255 and produce no dist output.
 */
package com.norterex.building;

import static com.norterex.extensions.ExtensionProjects.project;
import static com.norterex.extensions.ExtensionProjects.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuilderMTest {

    private static final String MAIN = "com.norterex.building.BuilderM";
    /**
     * Path/content pairs; odd indexes hold contents, so HELLO[1] is the entry source, HELLO[3] the
     * helper, HELLO[7] the icon and HELLO[9] the manifest text. notes.txt shows that non-.m files
     * in src are left out.
     */
    private static final String[] HELLO = {
        "src/Hello.m", "function Hello()\ndisp('hi');\nend\n",
        "src/helper.m", "function helper()\nend\n",
        "src/notes.txt", "not MATLAB",
        "resources/icon.png", "picture",
        "resources/info.properties", "ENTRY_FUNCTION=hello\n"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsMFilesAndResourcesWithEntryAsExtM() throws Exception {
        File dir = project(tmp, true, HELLO);

        run(0, dir, MAIN, "nogui");

        Map<String, byte[]> zip = new HashMap<String, byte[]>();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(dir, "dist/hello.zip")));
        // Reads each entry fully into a map keyed by name, so the checks below do not depend on
        // entry order.
        for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = zis.read()) != -1;) {
                out.write(b);
            }
            zip.put(e.getName(), out.toByteArray());
        }
        zis.close();
        // Four entries: the two .m files and the two resources, with notes.txt excluded.
        assertEquals(4, zip.size());
        // The entry source Hello.m is stored under the fixed name ext.m.
        assertArrayEquals(HELLO[1].getBytes("UTF-8"), zip.get("ext.m"));
        assertArrayEquals(HELLO[3].getBytes("UTF-8"), zip.get("helper.m"));
        assertArrayEquals(HELLO[7].getBytes("UTF-8"), zip.get("icon.png"));
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(zip.get("info.properties")));
        assertEquals("hello", props.getProperty("ENTRY_FUNCTION"));
        // The packed manifest gains a CREATION_DATE, yet the next check shows the project's own
        // file stays exactly as written.
        assertNotNull(props.getProperty("CREATION_DATE"));
        assertEquals(HELLO[9], new String(Files.readAllBytes(new File(dir, "resources/info.properties").toPath()), "UTF-8"));
    }

    @Test
    public void installsZipAndStillBuildsWithoutMim() throws Exception {
        File dir = project(tmp, true, HELLO);
        assertTrue(run(0, dir, MAIN, "nogui").contains("Successfully copied extension to extension dir."));
        // The installed copy sits three levels above the project in mimjava/extensions, where
        // project() put the mimjava layout.
        assertArrayEquals(Files.readAllBytes(new File(dir, "dist/hello.zip").toPath()),
                Files.readAllBytes(new File(dir, "../../../mimjava/extensions/hello.zip").toPath()));

        File noMim = project(tmp, false, HELLO);
        assertTrue(run(255, noMim, MAIN, "nogui").contains("Cannot find mim.jar, expected to find it here:"));
        // Without mim.jar the run ends with status 255, but the zip in dist is still built.
        assertTrue(new File(noMim, "dist/hello.zip").isFile());
    }

    @Test
    public void refusesBrokenProjects() throws Exception {
        String entry = "src/hello.m";
        String manifest = "resources/info.properties";
        refuses("Missing or empty 'src' dir", manifest, "ENTRY_FUNCTION=hello");
        refuses("Missing or empty 'src' dir", "src/", "", manifest, "ENTRY_FUNCTION=hello");
        refuses("Cannot find ./resources/info.properties", entry, "", "resources/", "");
        refuses("must contain the property ENTRY_FUNCTION", entry, "", manifest, "NAME=hello");
        refuses("Cannot find entry function, other.m must exist", entry, "", manifest, "ENTRY_FUNCTION=other");
    }

    private void refuses(String message, String... files) throws Exception {
        File dir = project(tmp, true, files);
        assertTrue(run(255, dir, MAIN, "nogui").contains(message));
        String[] dist = new File(dir, "dist").list();
        // A refused build must leave dist missing or empty.
        assertFalse(dist != null && dist.length > 0);
    }
}
