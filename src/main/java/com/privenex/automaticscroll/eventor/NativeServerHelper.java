/*
 * Installs, locates and removes the native server binary, and runs it as a root process.
 * setupServer() creates the files, bin and tmp folders and copies the binary from the library
 * folder into bin. It then kills any running server, copies the binary into the server folder,
 * deletes the bin copy, sets the file mode and, under enforcing SELinux, relabels the file with an
 * elevated context. unsetupServer() kills the server and removes the file and folder, and
 * deleteServerPath uses the context recorded during setup to restore the original label first.
 * ServerProcess launches the installed binary through su, with its input and output connected to
 * JniStdio's streams.
 */
package com.privenex.automaticscroll.eventor;

import android.content.Context;
import android.os.Build;

import com.privenex.automaticscroll.jni.jio.JniStdio;
import com.privenex.automaticscroll.server.ServerManager;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.tafshell.helpers.IOHelper;
import com.privenex.tafshell.helpers.PipeProcess;
import com.privenex.tafshell.helpers.ProcessHelper;
import com.privenex.tafshell.helpers.SelinuxHelper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class NativeServerHelper {
    /**
     * Original SELinux context of the installed server file, recorded by setupServer before the
     * file is relabelled; while it is null, deleteServerPath skips restoring the label.
     */
    static String sServerNormalContext;
    /**
     * Built from the file's user, role and range with ELEVATED_FILE_CONTEXT as the type, so a file
     * labelled u:object_r:app_data_file:s0 gets u:object_r:system_file:s0.
     */
    static String sServerElevatedContext;

    static String TAG = "NativeServerHelper";
    static String SERVER_NAME = "eventor";
    static String PIE_POSTFIX = "-pie";
    static String NORMAL_FILE_CONTEXT = "app_data_file";
    static String ELEVATED_FILE_CONTEXT = "system_file";


    public static int SERVER_FILE_MODE = 770;
    public static int SERVER_FOLDER_MODE = 770;
    static String SERVER_FOLDER = "server";

    public static void init(Context ctx){

    }

    public static boolean isServerInstalled(Context ctx){
        return serverPathExists(ctx);
    }

    /**
     * Name of the binary in the library folder, used only as the copy source; from Jelly Bean on
     * this is eventor-pie, otherwise eventor.
     */
    public static String getServerTempName() {
        String tempName;
        // the PIE build of the server is used from Jelly Bean on
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            tempName = SERVER_NAME;
        }
        else{
            tempName = SERVER_NAME + PIE_POSTFIX;
        }
        return tempName;
    }

    public static String getServerName() {
        return SERVER_NAME;
    }

    /**
     * The bin copy is named with getServerName(), not the temp name, because setupServer renames
     * it during the copy.
     */
    public static String getServerTempPath(Context ctx){
        return PackageHelper.getBinDir(ctx) +  getServerName();
    }

    /**
     * Ends with a slash so that the server name can be appended directly.
     */
    public static String getServerDir(Context ctx){
        String path =  PackageHelper.getFilesDir(ctx) + SERVER_FOLDER;
        path += "/";
        return path;
    }

    public static String getServerPath(Context ctx){
        return getServerDir(ctx) +  getServerName();
    }

    public static String getServerWorkDir(Context ctx){
        return PackageHelper.getTmpDir(ctx);
     }

    /**
     * Kills the process by the installed server path through su; the kill result is only logged.
     */
    public static boolean killServer(Context ctx)
    {
        boolean ret = true;
        ret = ProcessHelper.suKillProcess(getServerPath(ctx));
        LogHelper.log("killServer " + getServerPath(ctx));
        LogHelper.log("killServer  ret " + ret);
        return true;
    }

    public static boolean serverPathExists(Context ctx){
        File check = new File(getServerPath(ctx));
        return check.exists();
    }

    public static boolean serverDirExists(Context ctx){
        File check = new File(getServerDir(ctx));
        return check.exists();
    }

    public static boolean serverTempPathExists(Context ctx){
        File file = new File(getServerTempPath(ctx));
        return file.exists();
    }

    public static boolean deleteServerTempPath(Context ctx){
        boolean ret = false;

        try{
            if(!IOHelper.deletePath(getServerTempPath(ctx))){
                throw new Exception("Failed to delete server temporary file");
            }

            ret = true;
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        return ret;
    }

    /**
     * Fails when the file does not exist. Under enforcing SELinux the recorded normal context is
     * put back before removal; a failed relabel is only logged, while a failed removal makes the
     * result false.
     */
    public static boolean deleteServerPath(Context ctx){
        LogHelper.log(TAG, "deleteServerPath");
        boolean ret = false;

        try{
            if(!serverPathExists(ctx)){
                throw new Exception("Server path not found");
            }

            if(SelinuxHelper.isSELinuxEnforcing() && NativeServerHelper.sServerNormalContext != null)
            {
                boolean chconRet = IOHelper.suChcon(NativeServerHelper.sServerNormalContext, getServerPath(ctx));
                if(!chconRet){
                    LogHelper.logx(new Exception("Failed to restore the server file context"));
                }
            }

            if(!IOHelper.suRemoveFile(getServerPath(ctx))){
                throw new Exception("Failed to delete server file");
            }

            ret = true;
        }
        catch (Exception e){
            LogHelper.logx(e);
        }

        return ret;
    }

    public static boolean deleteServerFolder(Context ctx){
        boolean ret = false;
        try{
            if(!IOHelper.deletePath(getServerDir(ctx))){
                throw new Exception("Failed to remove the server folder");
            }

            ret = true;
        }
        catch (Exception e){
            LogHelper.logx(e);
        }

        return  ret;
    }

    /**
     * Returns true only when every step up to the chmod succeeded; a failed SELinux relabel is
     * only logged. A running server is killed before its file is replaced, and the bin copy is
     * deleted once the server file has been written.
     */
    public static boolean setupServer(Context ctx){
        boolean ret  = false;
        String appDataDir = PackageHelper.getDataDir(ctx);
        String filesDir = PackageHelper.getFilesDir(ctx);
        String binDir = PackageHelper.getBinDir(ctx);
        String tmpDir = PackageHelper.getTmpDir(ctx);


        try{
            File df = new File(filesDir);
            if(!df.exists()){
                // The files folder is created only when it is missing, while bin and tmp are
                // created below in every case.
                ret = IOHelper.createFolder(PackageHelper.FILES_FOLDER, appDataDir);
                if(!ret){
                    throw new Exception("Failed to create files folder");
                }
            }

            ret = IOHelper.createFolder(PackageHelper.BIN_FOLDER, filesDir);
            if(!ret){
                throw new Exception("Failed to create bin folder");
            }

            ret = IOHelper.createFolder(PackageHelper.TMP_FOLDER, filesDir);
            if(!ret){
                throw new Exception("Failed to create tmp folder");
            }


            // delete old temp server if there is
            if(serverTempPathExists(ctx))
                deleteServerTempPath(ctx);
            // Copies, for example, eventor-pie from the library folder into bin under the name
            // eventor.
            ret = PackageHelper.copyBinaryFromLibDir(ctx, getServerTempName(), binDir, getServerName());
            if(!ret){
                throw new Exception("Failed to copy server from lib folder");
            }


            // try to kill server process if there is any
            killServer(ctx);
            ret = IOHelper.createFolder(getServerDir(ctx));
            if(!ret){
                throw new Exception("Failed to create server dir");
            }

            // delete the existing server file before copying a fresh one
            if(serverPathExists(ctx))
                deleteServerPath(ctx);

            File tempFile = new File(getServerTempPath(ctx));
            File serverFile = new File(getServerPath(ctx));
            ret = IOHelper.copyFile(tempFile, serverFile);
            if(!ret){
                throw new Exception("Failed to copy server file");
            }

            deleteServerTempPath(ctx);

            // chmod the server with SERVER_FILE_MODE
            ret = IOHelper.shChmod(getServerPath(ctx), SERVER_FILE_MODE);
            if(!ret){
                throw new Exception("Failed to chmod server file");
            }


            if(SelinuxHelper.isSELinuxEnforcing()){
                // Captured before the file is relabelled so that deleteServerPath can restore it
                // later.
                NativeServerHelper.sServerNormalContext = SelinuxHelper.getFileContext(getServerPath(ctx));
                SelinuxHelper.ContextInfo contextInfo = SelinuxHelper.getPathContextInfo(ctx, getServerPath(ctx));
                NativeServerHelper.sServerElevatedContext = contextInfo.user + ":" + contextInfo.role + ":" + NativeServerHelper.ELEVATED_FILE_CONTEXT + ":" + contextInfo.range;

                boolean chconRet = IOHelper.suChcon(NativeServerHelper.sServerElevatedContext, getServerPath(ctx));
                if(!chconRet){
                    LogHelper.logx(new Exception("Failed to elevate the server file context"));
                }
            }
            ret = true;


        }
        catch (Exception e){
            LogHelper.logx(e);
            ret  = false;
        }

        return ret;
    }


    /**
     * Failures while deleting the file or folder are only logged, and true is returned unless an
     * exception reaches the catch.
     */
    public static boolean unsetupServer(Context ctx)
    {
        boolean ret = false;
        try{
            killServer(ctx);

            if(serverDirExists(ctx))
            {
                LogHelper.log(TAG, "getServerPath : " + getServerPath(ctx));
                if(serverPathExists(ctx))
                    deleteServerPath(ctx);

                ret = IOHelper.deletePath(getServerDir(ctx));
                if(!ret){
                    LogHelper.log(TAG, "unsetupServer", "Failed to delete server folder");
                }
            }

            ret = true;
        }
        catch (Exception e){
            LogHelper.logx(e);
            ret = false;
        }


        return ret;
    }

///////////////////////////////////////////////////////////////////////////////////////////
    public static class ServerProcess
    {
        /**
         * Wraps a PipeProcess for launching the server; the work dir and server path are resolved
         * once, at construction. When the process finishes, ServerManager.unload is called.
         */
        public static String TAG =  ServerProcess.class.getSimpleName();
        PipeProcess mPipeProcess;

        String mServerWorkDir;

        Context mContext;

        PipeProcess.ProcessListener mProcessListener = new PipeProcess.ProcessListener() {
            @Override
            public void onFinish(boolean result) {
                LogHelper.log(TAG, "mProcessListener onFinish " + result);
                ServerManager.unload(mContext);
            }
        };

        String mServerPath;

        public ServerProcess(Context ctx){
            mContext = ctx;
            init();
        }

        /**
         * If resolving the paths or creating the PipeProcess throws, the exception is logged and
         * the remaining fields stay null.
         */
        void init(){

            try{
                mServerWorkDir = NativeServerHelper.getServerWorkDir(mContext);
                mServerPath = NativeServerHelper.getServerPath(mContext);
                mPipeProcess = new PipeProcess();
            }
            catch (Exception e){
                LogHelper.logx(e);
            }
        }

        /**
         * Builds the command list su, -c, "<server path> ; exit", so the shell exits after the
         * server ends. It refuses to launch while the process is already running. JniStdio must
         * already be started, because its streams become the process's input and output.
         */
        public boolean exec(){
            boolean ret = false;

            List<String> cmds= new ArrayList<String>();


            try{
                if(mPipeProcess.isRunning()){
                    throw new Exception("Server process is already running");
                }

                InputStream is = JniStdio.i().getInputStream();
                OutputStream os = JniStdio.i().getOutputStream();

                mPipeProcess.redirectInput(is);
                mPipeProcess.redirectOutput(os);
                mPipeProcess.addListener(mProcessListener);

                String eventorCmd = mServerPath;
                String suCmd = eventorCmd + " ; exit";

                String cmd = "su"; // su should be in root path
                cmds.add(cmd);
                cmds.add("-c");
                cmds.add(suCmd);

                LogHelper.log(TAG, "Su cmd : " + suCmd);

                boolean result =  mPipeProcess.exec(cmds);

                if(!result)
                    throw new Exception("Failed to execute PipeProcess ");

                ret = true;
            }
            catch (Exception e){
               LogHelper.logx(e);
            }

            return ret;
        }

        public boolean isRunning(){
            return mPipeProcess.isRunning();
        }

        public void stop(){
            mPipeProcess.stop();
        }

    }

    private interface ServerCheckMasks
    {
        final int UINPUT = 0x0002;
        final int MTDEV = 0x0004;

    }
}
