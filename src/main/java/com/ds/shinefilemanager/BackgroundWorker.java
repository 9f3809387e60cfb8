/*
 * Looks up, in the Android media store, the content ids of the image and video files whose full
 * paths are given to the constructor, working off the UI thread. doInBackground queries the paths
 * in batches and builds a map from stored path to row id. onPostExecute then publishes that map to
 * MainActivity.imageIdMap and refreshes the main list, so its adapter can fetch thumbnails. The
 * context must be a MainActivity, because onPostExecute casts it to find the list.
 */
package com.ds.shinefilemanager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class BackgroundWorker extends
        AsyncTask<String, Void, HashMap<String, Integer>> {

    public static final String AUTHORITY = "com.ds.shinefilemanager";
    public static final String PICTUREURL_TABLE_NAME = "PictureUrlData";
    public static final String SCHEME = "content";
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY);
    public static final Uri PICTUREURL_TABLE_CONTENTURI = Uri.withAppendedPath(
            CONTENT_URI, BackgroundWorker.PICTUREURL_TABLE_NAME);
    private Context context;
    private long enterTime;
    private WeakReference<ImageView> imageViewReference;
    private String[] fileList;
    private int workType=1;

    public BackgroundWorker(Context _context, String[] _fileList) {
        context = _context;
        // Start time, used only to log how long the whole lookup took.
        enterTime = Calendar.getInstance().getTimeInMillis();
        fileList = _fileList;
        workType = 1;
    }


    @Override
    protected HashMap<String, Integer> doInBackground(String... params) {

        // Stays null if no batch matches any row, or if the path array is empty; in that case
        // onPostExecute leaves the previous map in place.
        HashMap<String, Integer> imageIdMap = null;

        // SQLite before 3.32 takes at most 999 bound values in one statement, so the paths are
        // looked up 997 at a time, each batch with the two media types.
        for (int start = 0; workType == 1 && start < this.fileList.length; start += 997) {
            String[] fileList = Arrays.copyOfRange(this.fileList, start, Math.min(start + 997, this.fileList.length));

            Constants.Logger("in if ");
            String projection[] = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA};

            int i;
            String queryString = "?";
            // Holds a placeholder value for each path plus two trailing slots for the media-type
            // values. For three paths p0, p1, p2 the selection gets "?,?,?" and the arguments
            // become p0, p1, p2, IMAGE, VIDEO.
            String queryList[] = new String[fileList.length + 2];

            for (i = 1; i < fileList.length; i++) {
                queryString = queryString + ",?";
                queryList[i] = fileList[i];
                Constants.Logger(i + ":" + fileList[i]);
            }

            // The loop above starts at 1 because the first path is already covered by the initial
            // "?", so its argument is filled here. Every batch holds at least one path, so index 0
            // always exists.
            queryList[0]=fileList[0];
            queryList[fileList.length]=String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            queryList[fileList.length + 1]=String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);

            Uri queryUri;
            String selection = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                queryUri = MediaStore.Files.getContentUri("external");
                selection = MediaStore.Files.FileColumns.DATA +
                        " IN (" + queryString + ") AND " + MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?,?)";
            } else {
                queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                selection = MediaStore.Files.FileColumns.DATA +
                        " IN (" + queryString + ")";
                // Without the media-type clause there are no extra placeholders, so the batch's
                // paths alone are the arguments.
                queryList=fileList;
            }

            final Cursor fileCursor = context.getContentResolver().query(
                    queryUri, projection,
                    selection,
                    queryList, null);

            if (fileCursor != null){
                if (fileCursor.getCount() > 0) {
                    // Created on the first batch that returns rows and reused by later batches, so
                    // its initial capacity only reflects that first batch.
                    if (imageIdMap == null) {
                        imageIdMap = new HashMap<String, Integer>(fileCursor.getCount());
                    }
                    fileCursor.moveToFirst();
                    for (i = 0; i < fileCursor.getCount(); i++) {
                        Constants.Logger("Image id map is " + fileCursor.getString(1) + ":" + fileCursor.getInt(0));
                        // Column 1 is DATA (the full path) and column 0 is _ID, following the
                        // projection order.
                        imageIdMap.put(fileCursor.getString(1), fileCursor.getInt(0));
                        fileCursor.moveToNext();
                    }
                    fileCursor.close();
                } else {
                    fileCursor.close();
                }
            }

        }

        return imageIdMap;
    }

    @Override
    protected void onPostExecute(HashMap<String, Integer> imageIdMap) {

        // A cancelled task discards its result, so the shared map and the list stay as they were.
        if (isCancelled()) {
            imageIdMap = null;
        }

        if (imageIdMap != null) {
            MainActivity.imageIdMap = imageIdMap;
            final ListView listView = ((MainActivity) context).findViewById(R.id.list);
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }

        Constants.Logger("time taken in getting list "+
                (Calendar.getInstance().getTimeInMillis() - enterTime));

    }
}
