package com.norterex.extensions;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/**
 * Lays out extension projects and runs the tool's main classes in them as child processes, the
 * way users run them.
 */
public class ExtensionProjects {

    /**
     * Makes a project three folders below a new folder, which also holds the mimjava layout when
     * withMim is set. files holds path/content pairs; a path ending in "/" makes an empty dir.
     */
    public static File project(TemporaryFolder tmp, boolean withMim, String... files) throws Exception {
        File root = tmp.newFolder();
        if (withMim) {
            new File(root, "mimjava/bin/lib/sub").mkdirs();
            new File(root, "mimjava/dist").mkdirs();
            Files.write(new File(root, "mimjava/dist/mim.jar").toPath(), new byte[0]);
        }
        File project = new File(root, "extensions/matlab/project");
        project.mkdirs();
        for (int i = 0; i < files.length; i += 2) {
            File f = new File(project, files[i]);
            f.mkdirs();
            if (!files[i].endsWith("/")) {
                f.delete();
                Files.write(f.toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return project;
    }

    /** Runs mainClass from target/classes in dir, checks its exit status and returns its output. */
    public static String run(int expectedStatus, File dir, String mainClass, String... args) throws Exception {
        String[] cmd = new String[4 + args.length];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = new File("target/classes").getAbsolutePath();
        cmd[3] = mainClass;
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        String output = new String(out.toByteArray(), StandardCharsets.UTF_8);
        assertEquals(output, expectedStatus, p.waitFor());
        return output;
    }
}
