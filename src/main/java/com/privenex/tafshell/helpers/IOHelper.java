/*
 * Static helpers that return a success flag instead of throwing. Folder creation and recursive
 * deletion use java.io.File, copying is a buffered stream loop, and chmod, chcon and rm go through
 * Shell, the last two with su.
 */
package com.privenex.tafshell.helpers;

import com.privenex.taflib.helpers.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations: plain Java for the app's own files, sh for chmod, su for files root owns or
 * labels.
 */
public class IOHelper {
    static String TAG = "IOHelper";

    /**
     * Creates parentDir/name. True when the folder exists afterwards.
     */
    public static boolean createFolder(String name, String parentDir){
        return createFolder(new File(parentDir, name).getPath());
    }

    public static boolean createFolder(String path){
        File f = new File(path);
        // An existing folder counts as success, and mkdirs also creates any missing parents.
        return f.isDirectory() || f.mkdirs();
    }

    /**
     * Deletes a file, or a folder with everything in it. True when nothing is left at path.
     */
    public static boolean deletePath(String path){
        File f = new File(path);
        // Failures are logged per entry and never thrown; the final exists check alone decides the
        // result.
        deleteRecursive(f);
        return !f.exists();
    }

    private static void deleteRecursive(File f){
        // listFiles can return null, for example for a folder that cannot be read; the folder
        // itself is still tried.
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if(children != null){
            for(File c : children)
                deleteRecursive(c);
        }
        // A failed delete is logged only if the file still exists, so an entry that is already
        // gone is not reported.
        if(!f.delete() && f.exists())
            LogHelper.log(TAG, "cannot delete " + f);
    }

    /**
     * Copies src over dst. The copy gets default permissions; set its mode afterwards.
     */
    public static boolean copyFile(File src, File dst){
        boolean ret = false;
        // try-with-resources closes both streams even after an error, and FileOutputStream
        // truncates an existing dst.
        try (InputStream is = new FileInputStream(src); OutputStream os = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            // Copies 8 KB at a time until read returns -1 at the end of the file.
            while ((n = is.read(buf)) > 0)
                os.write(buf, 0, n);
            ret = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return ret;
    }

    /**
     * chmod through the shell. The mode's decimal digits are the octal mode, e.g. 770 is
     * "chmod 770".
     */
    public static boolean shChmod(String path, int mode){
        // String.valueOf writes the int in decimal, so pass 770 and not the octal literal 0770,
        // which would come out as 504.
        return Shell.run("chmod", String.valueOf(mode), path).ok();
    }

    /**
     * Sets the SELinux context of path as root, e.g. "u:object_r:system_file:s0".
     */
    public static boolean suChcon(String context, String path){
        // Both arguments go through Shell.quote before they are joined into the root command line.
        return Shell.su("chcon " + Shell.quote(context) + " " + Shell.quote(path)).ok();
    }

    public static boolean suRemoveFile(String path){
        Shell.Result r = Shell.su("rm -f " + Shell.quote(path));
        // Success also requires that the app itself no longer sees the file.
        return r.ok() && !new File(path).exists();
    }
}
