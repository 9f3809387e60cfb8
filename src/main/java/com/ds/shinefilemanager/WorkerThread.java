/*
 * Runs one file operation, picked by the type given to the constructor, on whatever thread
 * executes it, then reports the outcome to the MainActivity passed as context. The caller first
 * calls the setter matching that type (deleteFiles, copyFiles, moveFiles or renameFile) to store
 * the inputs in fields, and only then runs the instance; run reads those fields. Each branch picks
 * a success or error string resource, asks the media scanner to rescan the target after copy, move
 * or rename, passes the message to updateAppUI and finally clears the context reference.
 */
package com.ds.shinefilemanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class WorkerThread implements Runnable {
    private File[] toMoveList;
    private String outputPath;
    private File[] toDeleteList;
    private File newPath;
    private String fromFileName;
    private String toFileName;
    private String path;
    /**
     * Stays 0 unless the constructor sets it; run has no case for 0, so such an instance does
     * nothing.
     */
    private int workType = 0;
    /**
     * Cast to MainActivity in run and deleteInLoop, so it must be that activity. It is nulled at
     * the end of each operation, so each instance is run at most once.
     */
    Context context = null;
    public static final int TYPE_DELETE = 1;
    public static final int TYPE_COPY = 2;
    public static final int TYPE_MOVE = 3;
    public static final int TYPE_RENAME = 4;
    public static final int TYPE_PROPERTIES = 5;
    public WorkerThread(int workerType,Context context)
    {this.workType = workerType;
        this.context = context;
    }

    /**
     * Both names are resolved inside path when run executes; nothing is renamed here.
     */
    public void renameFile(String from, String to, String path)
    {
        this.fromFileName = from;
        this.toFileName = to;
        this.path = path;
    }

    public void deleteFiles(File f[])
    {
        this.toDeleteList = f;

    }

    /**
     * Unlike copyFiles, the destination is a File; both setters share toMoveList.
     */
    public void moveFiles(File f[],File loc)
    {
        this.toMoveList = f;
        this.newPath = loc;

    }

    public void copyFiles(File f[],String loc)
    {
        this.toMoveList = f;
        this.outputPath = loc;

    }

    /**
     * Keeps deleting after a failure; the result is false if any top-level item was not removed.
     */
    private boolean deleteMultiple()
    {
        boolean isSuccess = true;
        for(int j=0;j<toDeleteList.length;j++)
        {
            if(!deleteInLoop(toDeleteList[j]))
            {
                isSuccess = false;
            }

        }
        return isSuccess;
    }
    /**
     * Deletes depth first so the directory is empty before dir.delete(). The results of the
     * recursive calls and of subFile.delete are ignored; the returned value is dir.delete() alone,
     * which fails if any child remained. updateAppUI(…, 1) is called for every directory visited
     * and for each top-level item.
     */
    private boolean deleteInLoop(File dir)
    {

        // For a plain file list() returns null, so the loop is skipped and the file itself is
        // deleted below.
        String[] children = dir.list();
        ((MainActivity)context).updateAppUI(dir.getName(),1);
        if(children!=null&&children.length>0) {
            for (int i = 0; i < children.length; i++) {
                File subFile = new File(dir, children[i]);
                if(subFile.isDirectory())
                {
                    deleteInLoop(subFile);
                }
                else {
                    Constants.Logger("Deleting file " + subFile);
                    subFile.delete();
                    try {
                        // Removes the MediaStore row whose DATA column equals the file's absolute
                        // path, so the media index does not keep listing the deleted file.
                        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                                MediaStore.Files.FileColumns.DATA + "=?", new String[] {subFile.getAbsolutePath()});
                    }
                    catch (Exception e)
                    {
                        Log.d("Delete exc","Exc " + e);
                    }
                }
            }
        }
        Constants.Logger("Deleting Dir " + dir);
        return dir.delete();

    }



    /**
     * Uses File.renameTo only, which may fail where the source and destination are on different
     * file systems; nothing is copied in that case.
     */
    private boolean moveMultiple()
    {
        Constants.Logger("Need to move " + toMoveList.length);
        boolean isSuccess = true;
        for(int i=0;i<toMoveList.length;i++)
        {
            File fromFile = toMoveList[i];
            File toFile = new File(newPath,toMoveList[i].getName());
            Constants.Logger("moving " + fromFile + ":" + toFile);
            // Each item keeps its name inside newPath. As with a copy, an item already there under
            // that name is never replaced: the item stays and the batch is marked failed, but the
            // loop continues.
            if(toFile.exists() || !fromFile.renameTo(toFile))
            {
                isSuccess = false;
            }
            // isSuccess is cumulative, so this logs false for every item after the first failure.
            Constants.Logger("moved " + isSuccess);
        }
        return isSuccess;
    }
    //any failure, retun false
    public boolean copyMultiple(File[] files,String outputPath)
    {
        // Recurses per directory. Copying /a/dir to /b creates /b/dir, then calls itself on the
        // children of /a/dir with /b/dir as the output path.
        Constants.Logger("Need to copy " + files.length + ":" + outputPath);
        boolean isSuccess = true;
        for(int i=0;i<files.length;i++)
        {
            File toFile = new File(outputPath ,files[i].getName());
            if(files[i].isDirectory())
            {
                toFile.mkdirs();
                Constants.Logger("output sub path " + files[i].getName());
                File subFiles[] = files[i].listFiles();
                // An unlistable directory is skipped without marking the batch failed; only its
                // empty copy remains.
                if(subFiles == null) continue;
                if(!copyMultiple(subFiles,outputPath + "/" + files[i].getName()))
                {
                    isSuccess = false;
                }
            }
            else if(!copyFile(files[i],toFile))
            {
                isSuccess = false;
            }
            Constants.Logger("moved " + isSuccess);
        }
        return isSuccess;
    }

    /**
     * Returns false when the target already exists or any exception occurs. Bytes are copied in
     * 1024-byte chunks until read returns -1.
     */
    private boolean copyFile(File fromFile, File toFile)
    {
        boolean isSuccess = false;
        Constants.Logger("Need to copy " + fromFile + ":" + toFile);
        try {
            if (!toFile.exists()) {
                // Both streams are closed when the copy ends, also when it fails.
                try (InputStream in = new FileInputStream(fromFile);
                     OutputStream out = new FileOutputStream(toFile)) {
                    byte[] buffer = new byte[1024];
                    int read;

                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }

                    // write the output file
                    out.flush();
                }
                isSuccess = true;


            } else {
                Constants.Logger("file already exist.");
            }
        }
        catch (FileNotFoundException fnfe1) {
            Constants.Logger(fnfe1.getMessage());

        }
        catch (Exception e) {
            Constants.Logger(e.getMessage());
        }
        return isSuccess;
    }
    @Override
    public void run() {

        // TYPE_PROPERTIES does nothing.
        switch (workType) {
            case TYPE_DELETE:
                // msg is declared in this first case but is in scope for the whole switch, so the
                // later cases only assign it.
                String msg = this.context.getResources().getString(R.string.m_delete_success);
                if(!deleteMultiple())
                {
                    msg = this.context.getResources().getString(R.string.e_delete_error);
                }
                ((MainActivity)context).updateAppUI(msg,2);
                this.context = null;
                break;
            case TYPE_COPY:
                msg = this.context.getResources().getString(R.string.m_copy_success);
                if(!copyMultiple(toMoveList,outputPath))
                {
                    msg = this.context.getResources().getString(R.string.e_copy_error);
                }
                ((MainActivity)context).selection_type = ((MainActivity)context).SELECTION_MULTI;
                // Broadcasts the output directory itself for a media rescan, not the individual
                // copied files.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputPath))));
                ((MainActivity)context).updateAppUI(msg,4);

                this.context = null;
                break;
            case TYPE_MOVE:
                msg = this.context.getResources().getString(R.string.m_move_success);
                if(!moveMultiple())
                {
                    msg = this.context.getResources().getString(R.string.e_move_error);
                }
                ((MainActivity)context).selection_type = ((MainActivity)context).SELECTION_MULTI;
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newPath)));
                ((MainActivity)context).updateAppUI(msg,4);
                this.context = null;

                break;
            case TYPE_RENAME:
                // The rename stays inside path, so it only changes the name, never the directory.
                File from = new File(path,fromFileName);
                File to = new File(path,toFileName);
                msg = this.context.getResources().getString(R.string.m_rename_success);
                // Another item already under the new name is never replaced; only the same name,
                // or a change of case, may be given again.
                if((to.exists() && !toFileName.equalsIgnoreCase(fromFileName)) || !from.renameTo(to))
                {
                    msg = this.context.getResources().getString(R.string.e_rename_error);
                }
                // The scan request for the new name is sent even when the rename failed.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(to)));
                ((MainActivity)context).updateAppUI(msg,2);
                this.context = null;
                break;
            case TYPE_PROPERTIES:

                break;
        }

    }
}
