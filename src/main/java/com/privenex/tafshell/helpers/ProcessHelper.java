package com.privenex.tafshell.helpers;

import com.privenex.taflib.helpers.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Process lookups through /proc, and kills through su for processes the app does not own.
 */
public class ProcessHelper {
    static String TAG = "ProcessHelper";

    /**
     * Kills with su every process one of whose arguments is exactly processPathOrName. That
     * catches a binary started by its path (argv[0]) and a script run by its interpreter
     * (argv[1]), but not the "su -c <path> ; exit" around it. Returns true when no such process was
     * found or the kill succeeded.
     */
    public static boolean suKillProcess(String processPathOrName){
        List<String> pids = findPids(processPathOrName);
        if(pids.isEmpty())
            return true;

        StringBuilder cmd = new StringBuilder("kill -9");
        for(String pid : pids)
            cmd.append(' ').append(pid);
        Shell.Result r = Shell.su(cmd.toString());
        LogHelper.log(TAG, "suKillProcess " + processPathOrName + " " + pids + " " + r.exitCode);
        return r.ok();
    }

    static List<String> findPids(String arg){
        List<String> pids = new ArrayList<>();
        File[] procs = new File("/proc").listFiles();
        if(procs == null)
            return pids;
        for(File proc : procs){
            String name = proc.getName();
            if(name.isEmpty() || !Character.isDigit(name.charAt(0)))
                continue;
            for(String a : readCmdline(new File(proc, "cmdline"))){
                if(a.equals(arg)){
                    pids.add(name);
                    break;
                }
            }
        }
        return pids;
    }

    /**
     * The NUL-separated arguments of a process; empty when it is gone or not readable.
     */
    static String[] readCmdline(File f){
        byte[] buf = new byte[4096];
        int len = 0;
        try (InputStream is = new FileInputStream(f)) {
            int n;
            while (len < buf.length && (n = is.read(buf, len, buf.length - len)) > 0)
                len += n;
        } catch (Exception e) {
            return new String[0];
        }
        return len == 0 ? new String[0] : new String(buf, 0, len).split("\u0000");
    }
}
