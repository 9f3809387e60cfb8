/*
 * Robolectric tests of the features that go through MediaStore: search in SearchActivity, list
 * thumbnails in MainActivity with their memory cache, and MainActivity started as a ringtone
 * picker. setUp builds a small tree with a nested text file, a nested and a top-level audio file,
 * and a plain text file. Several checks wait, through settle or idle, for work the app does off
 * the main thread to report back before they read the screen.
 */
package com.ds.shinefilemanager;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import static com.ds.shinefilemanager.Device.crumbs;
import static com.ds.shinefilemanager.Device.idle;
import static com.ds.shinefilemanager.Device.list;
import static com.ds.shinefilemanager.Device.names;
import static com.ds.shinefilemanager.Device.position;
import static com.ds.shinefilemanager.Device.start;
import static com.ds.shinefilemanager.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 to 15, through the media provider: search, thumbnails and the ringtone picker. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private File storage;

    @Before
    public void setUp() throws Exception {
        // Entries ending in a slash are folders, and files get as many bytes as their path's
        // length. qqsong.mp3 sits one folder down, which shows that audio is found below the root.
        storage = Device.storage("qqdocs/qqinner/qqnote.txt", "qqdocs/qqsong.mp3", "qqring.ogg", "qqplain.txt");
    }

    /**
     * Lets the app's AsyncTasks run and report back on the main thread until the row's icon shows
     * a picture: the row is looked up again each time, as the list rebuilds its rows when the
     * MediaStore ids arrive.
     */
    private static ImageView settle(Supplier<View> row) throws InterruptedException {
        // Up to 6000 rounds: each one sleeps 10 ms for background threads, then advances the main
        // looper by 50 ms so posted results are delivered.
        for (int i = 0; i < 6000 && ((ImageView) row.get().findViewById(R.id.rowicon)).getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Returns the icon even when no picture has arrived, so the caller's own assertion reports
        // the failure.
        return (ImageView) row.get().findViewById(R.id.rowicon);
    }

    private static List<String> results(SearchActivity search) {
        ListView list = (ListView) search.findViewById(R.id.slist);
        List<String> results = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            // Each adapter item is a map with "title" and "path" keys; joining them gives one
            // comparable string per result.
            results.add(row.get("title") + " " + row.get("path"));
        }
        return results;
    }

    private static MenuWithInfo contextItem(int id, int position) {
        // No target view is needed, since both position and id carry the row index.
        return new MenuWithInfo(id, new AdapterView.AdapterContextMenuInfo(null, position, position));
    }

    /** A long-press menu's item as the framework hands it on, with the row it was opened on. */
    private static class MenuWithInfo extends RoboMenuItem {
        /**
         * Handed back by getMenuInfo, because a plain RoboMenuItem carries none.
         */
        private final ContextMenu.ContextMenuInfo info;

        MenuWithInfo(int id, ContextMenu.ContextMenuInfo info) {
            super(id);
            this.info = info;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return info;
        }
    }

    @Test
    public void searchListsMatchingPathsFollowsTheTextAndOpensResults() {
        MainActivity activity = start(true);
        activity.findViewById(R.id.actionSearch).performClick();
        idle();
        SearchView searchView = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search).getActionView();
        // Submitting the query starts SearchActivity with the term as an extra.
        searchView.setQuery("qqno", true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("qqno", intent.getStringExtra("SEARCH_TERM"));

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        String note = storage + "/qqdocs/qqinner/qqnote.txt";
        // Only the note's path contains "qqno".
        assertEquals(List.of("qqnote.txt " + note), results(search));
        SearchView searchField = (SearchView) ((Toolbar) search.findViewById(R.id.stoolbar)).getMenu()
                .findItem(R.id.search).getActionView();
        // Changing the text without submitting still refilters: the folder qqinner and the note
        // inside it both have "qqinner" in their paths, and the folder comes first.
        searchField.setQuery("qqinner", false);
        assertEquals(List.of("qqinner " + storage + "/qqdocs/qqinner", "qqnote.txt " + note), results(search));

        ListView list = (ListView) search.findViewById(R.id.slist);
        // Position 1 is the note, and tapping it views the note as text.
        list.performItemClick(null, 1, 1);
        Intent view = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        search.onContextItemSelected(contextItem(R.id.open, 1));
        // The context menu's open gives the same URI as the tap.
        assertEquals(view.getData(), shadowOf(search).getNextStartedActivity().getData());

        // Opening the folder closes search, and the browser then shows the note's folder.
        search.onContextItemSelected(contextItem(R.id.openfolder, 1));
        assertTrue(search.isFinishing());
        assertEquals(List.of("Home", "qqdocs", "qqinner"), crumbs(activity));
        assertEquals(List.of("qqnote.txt"), names(activity));

        SearchActivity again = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((SearchView) ((Toolbar) again.findViewById(R.id.stoolbar)).getMenu().findItem(R.id.search)
                .getActionView()).setQuery("qqplain", false);
        // A file at the root takes the browser back to Home, which lists qqdocs, qqplain.txt and
        // qqring.ogg.
        again.onContextItemSelected(contextItem(R.id.openfolder, 0));
        assertEquals(List.of("Home"), crumbs(activity));
        assertEquals(3, names(activity).size());
        // At Home, back now shows the exit toast instead of going up a folder.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.m_exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesShowTheirThumbnailAndTheSecondLoadComesFromTheCache() throws Exception {
        // NATIVE graphics mode decodes real pixels, so the thumbnail keeps the PNG's 40 px width.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(storage, "qqpicture.png"));
        MainActivity activity = start(true);
        ListView list = list(activity);
        ImageView icon = settle(() -> list.getChildAt(position(activity, "qqpicture.png")));
        // The row's picture is tied to the file through its MediaStore id, which is also the cache
        // key.
        Integer id = MainActivity.imageIdMap.get(storage + "/qqpicture.png");
        assertNotNull(id);
        Bitmap thumbnail = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        assertEquals(40, thumbnail.getWidth());
        assertSame(thumbnail, MainActivity.ch.getBitmapFromMemCache(id));

        // With the file gone, a fresh row can get its picture only from the memory cache, and
        // getting the same Bitmap instance back proves it.
        new File(storage, "qqpicture.png").delete();
        View row = list.getAdapter().getView(position(activity, "qqpicture.png"), null, list);
        Bitmap again = ((BitmapDrawable) settle(() -> row).getDrawable()).getBitmap();
        assertSame(thumbnail, again);
    }

    /** More paths than SQLite takes bound values in one statement: 32,766 here, 999 on older devices. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFolderOfThirtyThreeThousandFilesStillShowsItsThumbnails() throws Exception {
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(storage, "qqpicture.png"));
        // Empty files named z0 to z32999, each one more path in the lookup of ids.
        for (int i = 0; i < 33000; i++) {
            new File(storage, "z" + i).createNewFile();
        }
        MainActivity activity = start(true);
        ListView list = list(activity);
        // The test checks only that the picture still arrives.
        assertNotNull(settle(() -> list.getChildAt(position(activity, "qqpicture.png"))).getDrawable());
    }

    private static MainActivity startPicker() {
        MainActivity picker = Robolectric.buildActivity(MainActivity.class,
                new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)).setup().get();
        // Picker mode still needs the storage permission.
        host.Start.answerPermissionPrompt(picker, true);
        return picker;
    }

    @Test
    public void thePickerListsAudioAndSetsTheTappedFileAsRingtoneOnceAllowed() {
        MainActivity picker = startPicker();
        // Only audio files are listed, from any depth, including qqsong.mp3 from the subfolder.
        assertEquals(List.of("qqring.ogg", "qqsong.mp3"), names(picker));

        AppOpsManager appOps = picker.getSystemService(AppOpsManager.class);
        // Denying WRITE_SETTINGS makes the app ask first instead of setting the ringtone.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), picker.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        tap(picker, "qqsong.mp3");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(picker.getString(R.string.m_allow_ringtone), shadowOf(ask).getMessage().toString());
        // Declining shows the error toast and leaves no default ringtone.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(picker.getString(R.string.e_allow_ringtone), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(picker, RingtoneManager.TYPE_RINGTONE));

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), picker.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        tap(picker, "qqsong.mp3");
        // Once allowed, the tap sets the ringtone and closes the picker.
        assertTrue(picker.isFinishing());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(picker, RingtoneManager.TYPE_RINGTONE);
        // The ringtone URI's id leads to exactly one audio row: the tapped song, flagged as a
        // ringtone.
        try (Cursor row = picker.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_RINGTONE},
                MediaStore.Audio.Media._ID + " = ?", new String[] {String.valueOf(ContentUris.parseId(ringtone))}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(storage + "/qqdocs/qqsong.mp3", row.getString(0));
            assertEquals(1, row.getInt(1));
            assertEquals(1, row.getCount());
        }
    }

    @Test
    public void thePickerWithNoAudioSaysSo() {
        new File(storage, "qqring.ogg").delete();
        new File(storage, "qqdocs/qqsong.mp3").delete();
        MainActivity picker = startPicker();
        // With no audio found, the picker shows the empty-list toast and sets no adapter.
        assertEquals(picker.getString(R.string.e_no_items), ShadowToast.getTextOfLatestToast());
        assertNull(list(picker).getAdapter());
    }
}
