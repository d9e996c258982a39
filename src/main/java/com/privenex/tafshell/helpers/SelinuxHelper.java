/*
 * Answers two SELinux questions. Whether it enforces comes from the first enforce file that
 * exists, or else from getenforce. A file's context comes from running ls -Z and taking the first
 * user:role:type:range match in its output. getPathContextInfo builds on getFileContext and splits
 * that string into its four parts.
 */
package com.privenex.tafshell.helpers;

import android.content.Context;

import com.privenex.taflib.helpers.LogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SELinux state and file contexts, read from selinuxfs and `ls -Z`.
 */
public class SelinuxHelper {
    static String TAG = "SelinuxHelper";
    /**
     * Tried in order; the first file that exists and can be read decides.
     */
    static String[] ENFORCE_FILES = {"/sys/fs/selinux/enforce", "/selinux/enforce"};

    /**
     * user:role:type:range, where the range may itself hold colons, e.g. "s0:c512,c768".
     */
    static Pattern CONTEXT = Pattern.compile("(?:^|\\s)([^\\s:]+):([^\\s:]+):([^\\s:]+):(\\S+)");

    public static class ContextInfo {
        public String user;
        public String role;
        public String type;
        public String range;

        @Override
        public String toString() {
            return user + ":" + role + ":" + type + ":" + range;
        }
    }

    /**
     * Reads the enforce flag from selinuxfs; without one, asks getenforce when the device has it.
     * No SELinux at all counts as not enforcing.
     */
    public static boolean isSELinuxEnforcing(){
        for(String path : ENFORCE_FILES){
            File f = new File(path);
            if(!f.exists())
                continue;
            try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                String line = r.readLine();
                // Only a first line of "1" means enforcing; "0" or an empty file gives false. A
                // read error is logged and the next path is tried.
                return line != null && line.trim().equals("1");
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
        if(Shell.which("getenforce") != null){
            // The comparison ignores case and surrounding whitespace, so output such as
            // "Permissive" gives false.
            return Shell.run("getenforce").output.trim().equalsIgnoreCase("Enforcing");
        }
        return false;
    }

    /**
     * The whole context of path, e.g. "u:object_r:app_data_file:s0:c512,c768", or null when it
     * cannot be read.
     */
    public static String getFileContext(String path){
        Shell.Result r = Shell.run("ls", "-Z", path);
        // A failed or timed-out ls counts as unreadable.
        if(!r.ok())
            return null;
        Matcher m = CONTEXT.matcher(r.output);
        return m.find() ? m.group(1) + ":" + m.group(2) + ":" + m.group(3) + ":" + m.group(4) : null;
    }

    /**
     * The context of path split into its parts, or null when it cannot be read.
     */
    public static ContextInfo getPathContextInfo(Context ctx, String path){
        String context = getFileContext(path);
        if(context == null){
            LogHelper.log(TAG, "no context for " + path);
            return null;
        }
        // The limit of 4 keeps the range's colons, so "s0:c512,c768" stays one part. The regex in
        // getFileContext guarantees there are four parts.
        String[] parts = context.split(":", 4);
        ContextInfo info = new ContextInfo();
        info.user = parts[0];
        info.role = parts[1];
        info.type = parts[2];
        info.range = parts[3];
        return info;
    }
}
