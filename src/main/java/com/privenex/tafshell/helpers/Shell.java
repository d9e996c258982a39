/*
 * Every command goes through resolve, which replaces a bare name with its full path from the
 * search folders. run then starts it with stdin from /dev/null, collects stdout and stderr
 * together on a reader thread, and waits up to a timeout. run(String...) and su are shortcuts with
 * fixed timeouts; su wraps one shell string in su -c. Failures come back as a Result with exit
 * code -1, not as an exception.
 */
package com.privenex.tafshell.helpers;

import com.privenex.taflib.helpers.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs shell commands for the tafshell helpers with ProcessBuilder. A bare command name is looked
 * up in the device's command folders first (that is where su lives on a rooted phone); when it is
 * not there it is left to the process's own PATH.
 */
public final class Shell {
    static String TAG = "Shell";

    /**
     * The folders Android keeps its shell commands and su in. When set, this system property (a
     * ':'-separated path) replaces the list.
     */
    public static final String SEARCH_PATH_PROPERTY = "tafshell.path";
    /**
     * Default search list, tried by which in this order.
     */
    public static final String DEVICE_PATH = "/sbin:/system/sbin:/system/bin:/system/xbin:/su/bin:/vendor/bin";

    public static final long TIMEOUT_SHORT_MS = 10000;
    /** su may wait for the user to grant root, so its first call gets longer. */
    public static final long TIMEOUT_SU_MS = 30000;

    private Shell(){}

    public static class Result {
        /**
         * Stays -1 when the process timed out or could not be run, so ok() is false in those
         * cases.
         */
        public int exitCode = -1;
        public String output = "";

        public boolean ok(){
            return exitCode == 0;
        }
    }

    public static String getSearchPath(){
        String path = System.getProperty(SEARCH_PATH_PROPERTY);
        // An empty property counts as unset.
        return (path == null || path.isEmpty()) ? DEVICE_PATH : path;
    }

    /**
     * Returns the absolute path of an executable named name in the search path, or null.
     */
    public static String which(String name){
        for(String dir : getSearchPath().split(":")){
            // Skips empty segments, such as the one between the two colons in "/a::/b".
            if(dir.isEmpty())
                continue;
            File f = new File(dir, name);
            // The file must be regular and executable by the app; the first folder in order wins.
            if(f.isFile() && f.canExecute())
                return f.getAbsolutePath();
        }
        return null;
    }

    static List<String> resolve(List<String> cmd){
        // Works on a copy, so the caller's list is left unchanged.
        List<String> ret = new ArrayList<>(cmd);
        // Only names without a slash are looked up, e.g. with su in /system/xbin, ["su","-c","id"]
        // becomes ["/system/xbin/su","-c","id"]. "./tool" passes through unchanged, and a name
        // found nowhere is left to the process's PATH.
        if(!ret.isEmpty() && ret.get(0).indexOf('/') < 0){
            String path = which(ret.get(0));
            if(path != null)
                ret.set(0, path);
        }
        return ret;
    }

    /**
     * Single-quotes s for sh, e.g. it's becomes 'it'\''s'.
     */
    public static String quote(String s){
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Runs cmd with stdin from /dev/null and stderr joined to stdout. A process still running
     * after timeoutMs is destroyed and reported with exit code -1.
     */
    public static Result run(List<String> cmd, long timeoutMs){
        Result result = new Result();
        Process process = null;
        try{
            ProcessBuilder pb = new ProcessBuilder(resolve(cmd));
            pb.redirectErrorStream(true);
            // Gives the command an empty stdin, so a command that reads input gets end of input at
            // once instead of waiting.
            pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
            process = pb.start();

            final InputStream is = process.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buf = new byte[1024];
                    int n;
                    try {
                        while ((n = is.read(buf)) > 0) {
                            // out is written here and read by the calling thread, so both lock it.
                            synchronized (out) {
                                out.write(buf, 0, n);
                            }
                        }
                    } catch (Exception e) {
                        // the process went away, the output read so far is kept
                    }
                }
            }, "Shell-reader");
            reader.setDaemon(true);
            reader.start();
            // The reader ends when stdout closes, which normally comes with the exit; waitFor
            // below then collects the exit code.
            reader.join(timeoutMs);

            if(reader.isAlive()){
                // After destroy the reader gets up to one more second, so output read until then
                // still goes into the result.
                process.destroy();
                reader.join(1000);
                LogHelper.log(TAG, "timeout " + cmd);
            }else{
                result.exitCode = process.waitFor();
            }
            synchronized (out){
                // Decodes as UTF-8 whatever was read, including the partial output of a timed-out
                // run.
                result.output = out.toString("UTF-8");
            }
        }
        catch (Exception e){
            LogHelper.logx(e);
            // A failure after start destroys the process, and exitCode stays -1.
            if(process != null)
                process.destroy();
        }
        return result;
    }

    public static Result run(String... cmd){
        List<String> list = new ArrayList<>();
        for(String c : cmd)
            list.add(c);
        // E.g. run("ls", "-Z", "/data") gets the 10 s short timeout.
        return run(list, TIMEOUT_SHORT_MS);
    }

    /**
     * Runs shellCmd as root: su -c "shellCmd".
     */
    public static Result su(String shellCmd){
        List<String> cmd = new ArrayList<>();
        cmd.add("su");
        cmd.add("-c");
        cmd.add(shellCmd);
        // The longer timeout covers the time a user needs to answer su's grant prompt.
        return run(cmd, TIMEOUT_SU_MS);
    }
}
