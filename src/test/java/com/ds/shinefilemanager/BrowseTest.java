package com.ds.shinefilemanager;

import android.Manifest;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import host.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 3: start and browse, the storage permission, navigation. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        storage.newFolder("music");
        storage.newFolder("Pictures", "Old", "Older");
        write("Pictures/b.png", 10);
        write("Pictures/Old/c.txt", 1);
        write("Pictures/Old/.c", 1);
        write("data.bin", 1536);
        write("Apple.txt", 2);
        write(".hidden", 1);
        Start.setUpDevice(storage.getRoot());
    }

    static void write(TemporaryFolder storage, String name, int size) throws Exception {
        try (FileWriter out = new FileWriter(new File(storage.getRoot(), name))) {
            for (int i = 0; i < size; i++) {
                out.write('x');
            }
        }
    }

    private void write(String name, int size) throws Exception {
        write(storage, name, size);
    }

    static MainActivity start(boolean allow) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        Start.answerPermissionPrompt(activity, allow);
        return activity;
    }

    static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    static FileItems[] rows(MainActivity activity) {
        return ((EfficientAdapter) list(activity).getAdapter()).itemList;
    }

    static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<String>();
        for (FileItems item : rows(activity)) {
            if (!item.file.endsWith("-cache")) { // Robolectric's stand-in for Android/data/<package>/cache
                names.add(item.file);
            }
        }
        return names;
    }

    static List<String> crumbs(MainActivity activity) {
        ViewGroup infobar = (ViewGroup) activity.findViewById(R.id.infobar);
        List<String> crumbs = new ArrayList<String>();
        for (int i = 0; i < infobar.getChildCount(); i++) {
            crumbs.add(((TextView) infobar.getChildAt(i)).getText().toString());
        }
        return crumbs;
    }

    static int position(MainActivity activity, String name) {
        FileItems[] rows = rows(activity);
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].file.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    static void tap(MainActivity activity, String name) {
        int position = position(activity, name);
        ListView list = list(activity);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static boolean upShown(MainActivity activity) {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void startListsStorageRootSortedWithoutHiddenFiles() {
        MainActivity activity = start(true);

        assertEquals(List.of("Apple.txt", "data.bin", "music", "Pictures"), names(activity));
        assertEquals(List.of("Home"), crumbs(activity));
        FileItems data = rows(activity)[position(activity, "data.bin")];
        assertEquals("1.5 KB", data.subtitle1);
        assertEquals(R.drawable.ic_file, data.icon);
        assertTrue(data.subtitle2.matches("\\d{4}-\\w{3}-\\d{2} \\d{2}:\\d{2}"));
        FileItems pictures = rows(activity)[position(activity, "Pictures")];
        assertEquals("2 file(s)", pictures.subtitle1);
        assertEquals(R.drawable.ic_file_folder, pictures.icon);
    }

    @Test
    public void storageIsListedOnlyOnceThePermissionIsGranted() {
        MainActivity refused = start(false);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(list(refused).getAdapter());

        MainActivity granted = start(true);
        assertEquals(4, names(granted).size());
    }

    @Test
    public void foldersOpenAndBackReturnsThroughTheCrumbs() {
        MainActivity activity = start(true);
        tap(activity, "Pictures");
        assertEquals(List.of("b.png", "Old"), names(activity));
        tap(activity, "Old");
        tap(activity, "Older");
        assertEquals(List.of("Home", "Pictures", "Old", "Older"), crumbs(activity));
        assertTrue(upShown(activity));

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(List.of("Home", "Pictures", "Old"), crumbs(activity));
        assertEquals(List.of("c.txt", "Older"), names(activity));

        activity.findViewById(R.id.infobar).findViewWithTag(0).performClick();
        assertEquals(List.of("Home"), crumbs(activity));
        assertEquals(4, names(activity).size());
        assertFalse(upShown(activity));

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.m_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
