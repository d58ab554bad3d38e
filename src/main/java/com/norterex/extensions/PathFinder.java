package com.norterex.extensions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * Finds the MIM extensions dir and copies a just-built extension zip to it.
 */
public class PathFinder {

    String file;
    boolean showConfirm;

    /**
     * Returns the system drive, generally "C:", or possibly something else if
     * the computer is set up differently.
     *
     * @return the drive letter with a colon.
     */
    public static String getWindowsSystemDrive() {
        // An unset or empty SYSTEMDRIVE falls back to "C:".
        String driveEnv = System.getenv("SYSTEMDRIVE");
        if ((driveEnv == null) || "".equals(driveEnv)) {
            return "C:";
        }
        return driveEnv;
    }

    /**
     * Reads the MIM install location from mim_install_location.txt or, failing
     * that, mim_path_5.log on the system drive. If neither file exists, the
     * registry is queried instead. Exits the program if no install dir can be
     * found.
     *
     * @return the first line of the path file if it is a directory, or the
     * install path from the registry.
     */
    private static String readPathFromFileWindows() {
        // Lookup order: mim_install_location.txt, then mim_path_5.log. The registry is consulted
        // only when neither file exists.
        File pathFile = new File(getWindowsSystemDrive() + "/mim_install_location.txt");
        if (!pathFile.exists()) {
            pathFile = new File(getWindowsSystemDrive() + "/mim_path_5.log");
        }
        if (!pathFile.exists()) {
            try {
                String installLocFromRegistry = getInstallPathFromRegistry();
                if (installLocFromRegistry != null && new File(installLocFromRegistry).isDirectory()) {
                    return installLocFromRegistry;
                }
                System.out.println("MIM doesn't appear to be installed on this system.");
                System.exit(-1);

            } catch (Throwable t) {
                t.printStackTrace();
                System.out.println("Can't read MIM install path from registry.");
                System.exit(-1);
            }
        }
        try (Scanner scanner = new Scanner(pathFile)) {
            // Only the first line is used, and it must name an existing directory. An empty file
            // or a non-directory path ends the process.
            if (scanner.hasNext()) {
                File path = new File(scanner.nextLine());
                if (path.isDirectory()) {
                    return path.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("Can't find or read " + pathFile);
        System.exit(-1);
        // Unreachable after System.exit. It is needed only so the method compiles.
        return null;
    }

    /**
     * Searches the registry for the MIM install path and returns it.
     *
     * @return the install path, or null if it can't be found.
     * @throws SecurityException if access to the registry is rejected for some reason.
     * @throws NoSuchMethodException if the private methods needed to access the registry cannot be found.
     * @throws Exception if other issues occur accessing the registry.
     */
    private static String getInstallPathFromRegistry() throws SecurityException, NoSuchMethodException, Exception {
        return getPathFromRegistry(false, "InstallPath", "Software\\MIM");
    }

    /**
     * Reads a string value from the Windows registry through the private
     * native methods of the platform Preferences implementation.
     *
     * @param userPath true to read below the user root, false for the system root.
     * @param valueName the name of the value to read.
     * @param keyName the registry key holding the value.
     * @return the trimmed value, or null if it can't be read.
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws Exception
     */
    private static String getPathFromRegistry(boolean userPath, String valueName, String keyName) throws SecurityException, NoSuchMethodException, Exception {
        // Calls private methods of the platform Preferences class by reflection. Only a class that
        // declares them works here. Any other class throws NoSuchMethodException, which the caller
        // catches as a Throwable before exiting.
        Preferences prefs = userPath ? Preferences.userRoot() : Preferences.systemRoot();
        // The Windows KEY_READ access mask, passed for both int parameters of openKey.
        int KEY_READ = 0x20019;
        Class<?> regClass = prefs.getClass();

        Method openKey = regClass.getDeclaredMethod("openKey", new Class[]{byte[].class, int.class, int.class});
        openKey.setAccessible(true);

        Method closeKey = regClass.getDeclaredMethod("closeKey", new Class[]{int.class});
        closeKey.setAccessible(true);

        Method queryValue = regClass.getDeclaredMethod("WindowsRegQueryValueEx", new Class[]{int.class, byte[].class});
        queryValue.setAccessible(true);

        // The result is a native key handle. It is released by closeKey after the query.
        Integer keyHandle = (Integer) openKey.invoke(prefs, new Object[]{toByteArray(keyName), Integer.valueOf(KEY_READ),
            Integer.valueOf(KEY_READ)});
        byte[] bytes = (byte[]) queryValue.invoke(prefs, new Object[]{keyHandle, toByteArray(valueName)});
        closeKey.invoke(prefs, new Object[]{keyHandle});

        // The bytes are decoded with the default charset. trim() also drops the trailing NUL,
        // because it removes every char up to U+0020.
        return bytes == null ? null : new String(bytes).trim();
    }

    /**
     * Returns a NUL-terminated byte string that keeps the low 8 bits of each char. For example,
     * "ab" becomes {97, 98, 0}.
     */
    private static byte[] toByteArray(final String str) {
        byte[] result = new byte[str.length() + 1];
        for (int i = 0; i < str.length(); i++) {
            result[i] = (byte) str.charAt(i);
        }
        result[str.length()] = 0;
        return result;
    }

    /**
     * Set only after the file has actually been copied.
     */
    boolean success = false;

    public PathFinder(String fileToCopy, boolean showConfirmJop) {
        this.file = fileToCopy;
        this.showConfirm = showConfirmJop;
    }

    /**
     * Finds the extensions dir for this platform, creates it if needed, and copies the zip into
     * it. If the source file is missing, the process exits.
     */
    public void doCopy() throws Exception {
        File extFile = new File(file);
        if (!extFile.exists()) {
            System.out.println("File does not appear to exist: " + extFile);
            System.exit(-1);
        }

        // now get the fs path to the mim.jar file so we can get to the ext dir:
        File extDir = null;
        // On Windows and mac the ext dir comes from PathUtils in the installed jars. The relative
        // layout branch computes it directly and clears this flag.
        boolean runtimeJars = true;

        File mimJarLoc;

        List<URL> jarUrls = new ArrayList<URL>();

        // windows is always the same:
        if (File.separatorChar == '\\') {
            File mimInstallDir = new File(readPathFromFileWindows());
            if (!mimInstallDir.exists()) {
                System.out.println("Cannot find MIM installation, according to C:\\" + "mim_path_5.log" + " it should be " + mimInstallDir);
                System.exit(-1);
            }
            mimJarLoc = new File(mimInstallDir, "bin/lib/mim.jar");

            // mac is ~ probably always the same or very similar:
        } else if (System.getProperty("os.name").toLowerCase().contains("mac")) {

            mimJarLoc = new File("/Library/Frameworks/MIM.framework/CurrentVersion/Contents/bin/lib/mim.jar");

            // but on linux run in place, using a relative path:
        } else {
            // This path is relative to the working directory.
            mimJarLoc = new File("../../../mimjava/dist/mim.jar");

            jarUrls.add(mimJarLoc.toURI().toURL());
            // For ../../../mimjava/dist/mim.jar this gives ../../../mimjava/bin/lib. Only jars one
            // level down, inside its subdirectories, are added.
            File libDir = mimJarLoc.getParentFile().getParentFile();
            libDir = new File(libDir, "bin/lib");
            for (File subDir : libDir.isDirectory() ? libDir.listFiles() : new File[0]) {
                if (subDir.isDirectory()) {
                    for (File jarFile : subDir.listFiles()) {
                        if (jarFile.getName().toLowerCase().endsWith(".jar")) {
                            jarUrls.add(jarFile.toURI().toURL());
                        }
                    }
                }
            }

            // calculate the ext dir relative to the lib dir, which is two levels below it
            runtimeJars = false;
            // For the layout above this gives ../../../mimjava/extensions.
            extDir = libDir.getParentFile().getParentFile();
            extDir = new File(extDir, "extensions");
        }

        if (!mimJarLoc.exists()) {
            System.out.println("Cannot find mim.jar, expected to find it here: " + mimJarLoc.getCanonicalPath());
            System.exit(-1);
        }
        // load MIM's jars and ask PathUtils for the extension path:
        if (runtimeJars) {
            File libDir = mimJarLoc.getParentFile();
            //now add all JARs in the directory to the classpath:
            for (File jarFile : libDir.listFiles()) {
                if (jarFile.getName().toLowerCase().endsWith(".jar")) {
                    jarUrls.add(jarFile.toURI().toURL());
                }
            }

            // getExtensionPath is looked up as a public no-arg method and invoked with a null
            // target, so it must be static.
            URLClassLoader classLoader = new URLClassLoader(jarUrls.toArray(new URL[0]));
            Class<?> pathUtilsClass = classLoader.loadClass("com.norterex.file.PathUtils");
            Method getExtPathMethod = pathUtilsClass.getMethod("getExtensionPath");
            Object extDirObj = getExtPathMethod.invoke(null);

            if (extDirObj == null) {
                System.out.println("getExtensionPath() failed?");
                System.exit(-1);
            }
            extDir = new File(extDirObj.toString());
            classLoader.close();
        }

        // some installs will not yet have an extension dir, so make it if that's the case:
        if (!extDir.exists()) {
            System.out.println("Creating ext dir at: " + extDir);
            extDir.mkdirs();
        }

        // if there's a file with the same name, do a yes/no confirm:
        File destFile = new File(extDir, extFile.getName());
        // Defaults to yes, so an existing file is overwritten without asking when showConfirm is
        // false. Closing the dialog returns neither yes nor no, which skips the copy.
        int choice = JOptionPane.YES_OPTION;
        if (destFile.exists() && showConfirm) {
            choice = JOptionPane.showConfirmDialog(null, "An extension named '" + destFile.getName()
                    + "' already exists in the extensions dir.  Overwrite it?",
                    "Overwrite file?", JOptionPane.YES_NO_OPTION);
        }

        // copy the file over if we can:
        if (choice == JOptionPane.YES_OPTION) {
            copyFile(extFile, destFile);
            System.out.println("Successfully copied extension to extension dir.");
            if (showConfirm) {
                JOptionPane.showMessageDialog(null, "The extension was successfully installed to: " + destFile, "Extension installed.", JOptionPane.INFORMATION_MESSAGE);
            }
            success = true;
        }
    }

    public boolean didInstall() {
        return success;
    }

    /**
     * Runs without dialogs, so an existing extension is always overwritten.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("Usage: <fileToCopyToExtensionsDir>");
            System.exit(-1);
        }
        PathFinder pf = new PathFinder(args[0], false);
        pf.doCopy();
    }

    /**
     * FileOutputStream truncates an existing dest, so a shorter new zip leaves no stale bytes
     * behind.
     */
    private static void copyFile(File src, File dest) throws Exception {
        if (!dest.exists()) {
            dest.createNewFile();
        }
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(src).getChannel();
            destination = new FileOutputStream(dest).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }
}
