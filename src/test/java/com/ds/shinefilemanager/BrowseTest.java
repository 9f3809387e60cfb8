/*
 * Robolectric tests that start MainActivity over a fresh storage folder and check the listing, the
 * storage permission prompt and folder navigation. They read the list rows and the breadcrumb bar
 * through Device. Each test gets the same tree from setUp, which holds two dot-named entries that
 * must stay out of the list.
 */
package com.ds.shinefilemanager;

import android.Manifest;
import android.support.v7.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static com.ds.shinefilemanager.Device.crumbs;
import static com.ds.shinefilemanager.Device.list;
import static com.ds.shinefilemanager.Device.names;
import static com.ds.shinefilemanager.Device.row;
import static com.ds.shinefilemanager.Device.start;
import static com.ds.shinefilemanager.Device.tap;
import static com.ds.shinefilemanager.Device.tapCrumb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 3: start and browse, the storage permission, navigation. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void setUp() throws Exception {
        // Names ending in a slash become folders and the rest become files whose size is their
        // name's length, so "Apple.txt" holds 9 bytes.
        File storage = Device.storage("music/", "Pictures/Old/Older/", "Pictures/b.mp3", "Pictures/Old/c.txt",
                "Pictures/Old/.c", "Apple.txt", ".hidden");
        // 1536 bytes is exactly 1.5 × 1024, which the row shows as "1.5 KB".
        Device.write(new File(storage, "data.bin"), 1536);
    }

    private static boolean upShown(MainActivity activity) {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void startListsTheStorageSortedWithoutHiddenFiles() {
        MainActivity activity = start(true);

        // Sorted without regard to case, with folders and files mixed: "Apple.txt" comes before
        // "data.bin", and "music" before "Pictures"; ".hidden" is left out.
        assertEquals(List.of("Apple.txt", "data.bin", "music", "Pictures"), names(activity));
        assertEquals(List.of("Home"), crumbs(activity));
        FileItems data = row(activity, "data.bin");
        assertEquals("1.5 KB", data.subtitle1);
        assertEquals(R.drawable.ic_file, data.icon);
        // Only the shape of the date is checked, since the modification time depends on when the
        // test runs.
        assertTrue(data.subtitle2.matches("\\d{4}-\\w{3}-\\d{2} \\d{2}:\\d{2}"));
        FileItems pictures = row(activity, "Pictures");
        // Pictures holds the folder Old and the file b.mp3, and both count toward the total.
        assertEquals("2 file(s)", pictures.subtitle1);
        assertEquals(R.drawable.ic_file_folder, pictures.icon);
    }

    @Test
    public void theStorageIsListedOnlyOnceThePermissionIsGranted() {
        // start(false) answers the prompt with a refusal; with no adapter set, no rows are listed.
        MainActivity refused = start(false);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(list(refused).getAdapter());

        MainActivity granted = start(true);
        assertEquals(4, names(granted).size());
    }

    @Test
    public void foldersOpenAndUpBackAndCrumbsReturn() {
        MainActivity activity = start(true);
        tap(activity, "Pictures");
        assertEquals(List.of("b.mp3", "Old"), names(activity));
        tap(activity, "Old");
        tap(activity, "Older");
        assertEquals(List.of("Home", "Pictures", "Old", "Older"), crumbs(activity));
        assertTrue(upShown(activity));

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(List.of("Home", "Pictures", "Old"), crumbs(activity));
        // Old's ".c" is hidden, which leaves c.txt and Older.
        assertEquals(List.of("c.txt", "Older"), names(activity));

        tapCrumb(activity, 0);
        assertEquals(List.of("Home"), crumbs(activity));
        assertEquals(4, names(activity).size());
        assertFalse(upShown(activity));

        // At Home the first back press only shows the exit toast, and the second finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.m_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
