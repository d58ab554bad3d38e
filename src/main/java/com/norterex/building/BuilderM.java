/*
 * Packs a MATLAB extension into a zip and then installs it through PathFinder. main picks GUI or
 * console mode, and buildMatlab loads ./resources/info.properties and stamps it with a build date.
 * It then collects the top-level .m files of ./src plus the plain files in ./resources and writes
 * them into dist/<ENTRY_FUNCTION>.zip, with the properties entry written last. Every failure goes
 * through fail, which ends the process, so no later step runs after a failed check.
 */
package com.norterex.building;

import com.norterex.extensions.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

public class BuilderM {

    /**
     * Decides whether messages also appear as Swing dialogs; it is passed on to PathFinder as its
     * confirm flag, so console-only builds never block on a dialog.
     */
    private boolean allowGui;

    public BuilderM(boolean gui) {
        this.allowGui = gui;
    }

    public void buildMatlab() {
        File distDir = new File("./dist");
        distDir.mkdirs();

        File srcDir = new File("./src");
        String[] children = srcDir.list();
        // list() returns null when src is missing or is not a directory, so the null check keeps
        // the later listFiles call from failing.
        if (srcDir.exists() && (children != null) && (children.length != 0)) {

            // first make sure we have a manifest file:
            File manifest = new File("./resources/info.properties");
            if (!manifest.exists()) {
                fail("Cannot find ./resources/info.properties ~ failing.");
                return;
            }

            // then any other files we need to zip up:
            File rscDir = new File("./resources");

            // get the properties, add in a build date:
            Properties props;
            try {
                props = new Properties();
                FileInputStream manifestIn = new FileInputStream(manifest);
                props.load(manifestIn);
                manifestIn.close();
            } catch (Exception e) {
                fail("Failed to read ./resources/info.properties");
                return;
            }
            Calendar cal = Calendar.getInstance();
            DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
            // Set only on the in-memory copy, so the zip gets the date and the info.properties
            // file on disk keeps its old content; any CREATION_DATE already in the file is
            // replaced.
            props.setProperty("CREATION_DATE", timeFormat.format(cal.getTime()));
            
            // get the entry function for the extension:
            String extName = props.getProperty("ENTRY_FUNCTION");
            if (extName == null) {
                fail("info.properties must contain the property ENTRY_FUNCTION (the file/function name of the main function of your extension)");
                return;
            }

            // now we're sure we'll actually build, so name the output zip file:
            File destZip = new File(distDir, extName + ".zip");

            // now find all matlab files in src
            List<File> mFiles = new ArrayList<File>();
            boolean foundEntry = false;
            for (File srcFile : srcDir.listFiles()) {
                if (!srcFile.isDirectory()) {
                    String fName = srcFile.getName();
                    if (fName.toLowerCase().endsWith(".m")) {
                        // Cutting two characters drops the ".m"; for example, "MyExt.M" with
                        // ENTRY_FUNCTION "myext" counts as the entry because both the suffix and
                        // the name compare case-insensitively.
                        if (fName.substring(0, fName.length() - 2).equalsIgnoreCase(extName)) {
                            foundEntry = true;
                        }
                        mFiles.add(srcFile);
                    }
                }
            }

            // add other files in the resource dir:
            for (File resource : rscDir.listFiles()) {
                // info.properties is skipped here because its date-stamped copy is written as the
                // final entry.
                if (!resource.isDirectory() && !"info.properties".equals(resource.getName())) {
                    mFiles.add(resource);
                }
            }

            if (mFiles.isEmpty()) {
                fail("No .m files found in src dir, failing.");
                return;
            }

            // Only a src .m file whose name matches ENTRY_FUNCTION sets foundEntry, so passing
            // this check means at least one .m file will be zipped.
            if (!foundEntry) {
                fail("Cannot find entry function, " + extName + ".m must exist in the src dir.");
                return;
            }

            System.out.println("Starting to write zip file...");

            // open the zip:
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(destZip);
            } catch (Exception e) {
                fail("Failed to open write stream to target zip file: " + destZip.getAbsolutePath());
                return;
            }
            // The zip is written to disk and stays there even if a later entry fails and fail ends
            // the process.
            ZipOutputStream zos = new ZipOutputStream(fos);

            // for each file, pack it up (the entry function is stored as ext.m):
            for (File mFile : mFiles) {
                try {
                    String fName = mFile.getName();
                    // The parent check limits the rename to src files, so a resource with the
                    // entry's base name keeps its own name; for example, src/MyExt.m becomes the
                    // entry "ext.m".
                    if (srcDir.equals(mFile.getParentFile()) && fName.substring(0, fName.length() - 2).equalsIgnoreCase(extName)) {
                        fName = "ext.m";
                    }
                    // Opening a new entry closes the previous one, so one stream serves every file
                    // in turn.
                    zos.putNextEntry(new ZipEntry(fName));
                    FileInputStream fis = new FileInputStream(mFile);
                    fastChannelCopy(fis, zos);
                    fis.close();
                } catch (Exception e) {
                    fail("Error trying to zip up a source file: " + mFile.getAbsolutePath());
                    return;
                }
            }

            // and last, zip up the info.properties
            try {
                zos.putNextEntry(new ZipEntry(manifest.getName()));
                // store writes straight into the open zip entry, so the zip must stay open until
                // this is done; close then finishes the archive.
                props.store(zos, null);
                zos.close();
            } catch (Exception e) {
                fail("Error trying to zip up info.properties");
                return;
            }

            String winStr = "Successfully built extension ZIP file at: " + destZip.getAbsolutePath();
            System.out.println(winStr);

            // try and copy the new extension to the extensions folder:
            PathFinder pf = new PathFinder(destZip.getAbsolutePath(), allowGui);
            // Stays false if the copy throws or the user declines to overwrite, and the success
            // dialog below is then shown.
            boolean installWorked = false;
            try {
                pf.doCopy();
                installWorked = pf.didInstall();
            } catch (Exception ex) {
                System.out.println("Failed to copy freshly build extension zip to the MIM extension dir.");
                ex.printStackTrace();
                if (allowGui) {
                    JOptionPane.showMessageDialog(null, "An error occurred while trying to copy the extension to the extensions dir: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            // show a dialog, as long as the copy didn't do weird things:
            if (allowGui && !installWorked) {
                // When installation succeeds with GUI on, PathFinder has already shown its own
                // dialog, so this one appears only when nothing was installed.
                JOptionPane.showMessageDialog(null, winStr, "Success!", JOptionPane.INFORMATION_MESSAGE);
            }

        } else {
            fail("Missing or empty 'src' dir, cannot build. (Working directory is: " + srcDir.getAbsolutePath() + ")");
        }
    }

    public void fail(String msg) {
        System.out.println(msg);
        if (allowGui) {
            JOptionPane.showMessageDialog(null, msg, "Failed to build extension", JOptionPane.ERROR_MESSAGE);
        }
        // Ends the JVM with a non-zero status, so scripts that run the build can detect the
        // failure.
        System.exit(-1);
    }

    /**
     * Neither stream is closed here; the caller closes the input but must keep the zip stream open
     * for the next entries.
     */
    public static void fastChannelCopy(InputStream inStr, OutputStream outStr) throws IOException {
        ReadableByteChannel inputChannel = Channels.newChannel(inStr);
        WritableByteChannel outputChannel = Channels.newChannel(outStr);
        int bufSize = 1024 * 16;
        ByteBuffer buffer = ByteBuffer.allocateDirect(bufSize);
        while (inputChannel.read(buffer) != -1) {
            buffer.flip();
            outputChannel.write(buffer);
            // write may take only part of the buffer, so compact moves the leftover bytes to the
            // front and the next read appends after them.
            buffer.compact();
        }
        // After end of input, any bytes still in the buffer are flipped and written until none
        // remain.
        buffer.flip();
        while (buffer.hasRemaining()) {
            outputChannel.write(buffer);
        }
    }

    public static void main(String args[]) {
        boolean gui = true;
        // Only a first argument equal to "nogui", in any letter case, turns off dialogs; any other
        // argument keeps the GUI.
        if (args.length > 0 && args[0].equalsIgnoreCase("nogui")) {
            gui = false;
        }
        BuilderM bm = new BuilderM(gui);
        bm.buildMatlab();

    }
}
