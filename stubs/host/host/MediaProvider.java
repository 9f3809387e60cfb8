package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the platform's media provider (authority "media"), which Robolectric does not
 * have. Before each call it indexes the files and folders under external storage as the media
 * scanner would: path, name, title, MIME type from the extension, media type, and an id that stays
 * the same for the same path. It answers queries on content://media/VOLUME/file and on the
 * images, video and audio media tables with the caller's projection, selection and order, inserts
 * and deletes rows, gives an item's MIME type and opens an item's file by its id. Every volume
 * name stands for the one index.
 */
public class MediaProvider extends ContentProvider {
    private static final String FILES = "files";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER,"
                + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
        return true;
    }

    /** The media type that a table's URI stands for, or null for the files table. */
    private static Integer mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        switch (segments.size() > 1 ? segments.get(1) : "") {
            case "images":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "audio":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            case "video":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default:
                return null;
        }
    }

    /** The row id that ends an item's URI, or null for a whole table. */
    private static String id(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int tableLength = mediaType(uri) == null ? 2 : 3;
        return segments.size() > tableLength ? segments.get(tableLength) : null;
    }

    /** The caller's selection narrowed to the URI's table and item, with the arguments to match. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        StringBuilder where = new StringBuilder(selection == null ? "1" : "(" + selection + ")");
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        if (mediaType(uri) != null) {
            where.append(" AND media_type = ?");
            args.add(String.valueOf(mediaType(uri)));
        }
        if (id(uri) != null) {
            where.append(" AND _id = ?");
            args.add(id(uri));
        }
        return where.toString();
    }

    private static ContentValues describe(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mime = file.isDirectory() || dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        int mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        if (mime != null && mime.startsWith("image/")) {
            mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mime != null && mime.startsWith("audio/")) {
            mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        } else if (mime != null && mime.startsWith("video/")) {
            mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        return values;
    }

    /** Adds what is new under external storage and drops the rows of files that are gone. */
    private void scan() {
        scan(Environment.getExternalStorageDirectory());
        try (Cursor rows = db.query(FILES, new String[] {"_id", "_data"}, null, null, null, null, null)) {
            while (rows.moveToNext()) {
                if (!new File(rows.getString(1)).exists()) {
                    db.delete(FILES, "_id = ?", new String[] {rows.getString(0)});
                }
            }
        }
    }

    private void scan(File folder) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            db.insertWithOnConflict(FILES, null, describe(files[i]), SQLiteDatabase.CONFLICT_IGNORE);
            if (files[i].isDirectory()) {
                scan(files[i]);
            }
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        scan();
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        return db.query(FILES, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = describe(new File(values.getAsString(MediaStore.MediaColumns.DATA)));
        row.putAll(values);
        if (mediaType(uri) != null) {
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType(uri));
        }
        long id = db.insert(FILES, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        scan();
        List<String> args = new ArrayList<String>();
        return db.delete(FILES, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app updates no media rows");
    }

    private String column(Uri uri, String column) {
        List<String> args = new ArrayList<String>();
        try (Cursor row = db.query(FILES, new String[] {column}, where(uri, null, null, args),
                args.toArray(new String[0]), null, null, null)) {
            return id(uri) != null && row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public synchronized String getType(Uri uri) {
        return column(uri, MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, MediaStore.MediaColumns.DATA);
        if (path == null) {
            throw new FileNotFoundException("No media row for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
