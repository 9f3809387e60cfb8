/*
 * Robolectric tests of MainActivity's file actions, driven as a user would drive them. Menu items
 * go through onOptionsItemSelected, rows are tapped, and dialogs are read and clicked through
 * Robolectric's shadows. Actions that change the disk run on the app's worker, so those tests wait
 * for its spinner to close before they check the files under the storage folder and the toast.
 * Each action needs selection mode first: select turns it on and then taps each named row.
 */
package com.ds.shinefilemanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.ds.shinefilemanager.Device.idle;
import static com.ds.shinefilemanager.Device.list;
import static com.ds.shinefilemanager.Device.names;
import static com.ds.shinefilemanager.Device.row;
import static com.ds.shinefilemanager.Device.rows;
import static com.ds.shinefilemanager.Device.start;
import static com.ds.shinefilemanager.Device.tap;
import static com.ds.shinefilemanager.Device.tapCrumb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 to 12: open, select, new, delete, copy, move, rename, share and properties. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
    private File storage;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each file gets as many bytes as its path's length: a.txt, b.mp3 and noext hold 5 bytes
        // each, and docs/inner/deep.txt holds 19. target is an empty folder.
        storage = Device.storage("docs/inner/deep.txt", "target/", "a.txt", "b.mp3", "noext");
        activity = start(true);
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        // Idling the main looper runs whatever the menu action posted, such as showing a dialog,
        // before the test looks.
        idle();
    }

    private void select(String... names) {
        menu(R.id.action_multiple);
        for (String name : names) {
            tap(activity, name);
        }
    }

    /** Waits for WorkerThread's job to report back through updateAppUI and close the spinner. */
    private void waitForWorker() throws InterruptedException {
        idle();
        // Polls for up to 1000 rounds of 10 ms, about ten seconds, idling between sleeps so the
        // worker's report on the main thread gets a chance to run.
        for (int i = 0; i < 1000 && activity.progress != null; i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails here if the spinner is still open, so later checks never read a half-done job.
        assertNull(activity.progress);
    }

    private File file(String name) {
        return new File(storage, name);
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private static AlertDialog dialog() {
        // The most recent AlertDialog the app showed, whichever action opened it.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void tapOnAFileViewsItThroughTheFileProvider() throws Exception {
        tap(activity, "a.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("com.ds.shinefilemanager.provider", view.getData().getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            // Reading through the content URI gives a.txt's 5 bytes, so the URI resolves to the
            // file itself.
            assertEquals(5, in.readAllBytes().length);
        }

        // From here on, Robolectric starts an activity only if one resolves the intent. None does
        // for b.mp3, so the start fails and the app shows its error toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(activity, "b.mp3");
        assertEquals(string(R.string.e_open_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionShowsCheckboxesTogglesRowsAndClearsOnCancel() {
        ListView list = list(activity);
        // A long press on the first row starts selection mode.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
        // The row's checkbox is its fifth child.
        CheckBox first = (CheckBox) ((RelativeLayout) list.getChildAt(0)).getChildAt(4);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_select_all));

        tap(activity, "b.mp3");
        assertTrue(row(activity, "b.mp3").isSelected);
        assertTrue(((CheckBox) ((RelativeLayout) list.getChildAt(1)).getChildAt(4)).isChecked());
        // Clicking the checkbox itself also selects its row.
        first.performClick();
        assertTrue(row(activity, "a.txt").isSelected);

        // Select all toggles: the first use selects every row and the second clears them all.
        menu(R.id.action_select_all);
        for (FileItems row : rows(activity)) {
            assertTrue(row.isSelected);
        }
        assertTrue(first.isChecked());
        menu(R.id.action_select_all);
        for (FileItems row : rows(activity)) {
            assertFalse(row.isSelected);
        }

        tap(activity, "a.txt");
        menu(R.id.action_cancel);
        // Cancel hides the checkboxes as INVISIBLE and unchecks them, as well as clearing the
        // rows' flags.
        assertEquals(View.INVISIBLE, first.getVisibility());
        assertFalse(first.isChecked());
        for (FileItems row : rows(activity)) {
            assertFalse(row.isSelected);
        }
        assertEquals(activity.SELECTION_NONE, activity.selection_type);
    }

    @Test
    public void newCreatesAFolderOrAFileAndRefusesAnEmptyOrExistingName() {
        menu(R.id.action_new);
        AlertDialog dialog = dialog();
        EditText name = (EditText) dialog.findViewById(R.id.newname);
        ListView choice = (ListView) dialog.findViewById(R.id.newchoice);

        // Position 0 of the choice list creates a folder and position 1 a file; the empty name is
        // refused first.
        choice.performItemClick(null, 0, 0);
        assertEquals(string(R.string.w_new_name), ShadowToast.getTextOfLatestToast());
        name.setText("a.txt");
        choice.performItemClick(null, 1, 1);
        assertEquals(string(R.string.w_new_exist), ShadowToast.getTextOfLatestToast());
        // A refused name leaves the dialog open for another try.
        assertTrue(dialog.isShowing());

        name.setText("fresh");
        choice.performItemClick(null, 0, 0);
        assertTrue(file("fresh").isDirectory());
        assertFalse(dialog.isShowing());
        assertTrue(names(activity).contains("fresh"));

        menu(R.id.action_new);
        ((EditText) dialog().findViewById(R.id.newname)).setText("note.txt");
        ((ListView) dialog().findViewById(R.id.newchoice)).performItemClick(null, 1, 1);
        assertTrue(file("note.txt").isFile());
        assertTrue(names(activity).contains("note.txt"));
    }

    @Test
    public void actionsWithNothingSelectedSaySo() {
        int[][] actions = {{R.id.action_delete, R.string.w_delete_none}, {R.id.action_copy, R.string.w_copy_none},
                {R.id.action_move, R.string.w_move_none}, {R.id.action_rename, R.string.w_rename_none},
                {R.id.action_share, R.string.w_share_none}, {R.id.action_info, R.string.w_info_none}};
        menu(R.id.action_multiple);
        for (int[] action : actions) {
            // With selection mode on and no row chosen, each action shows its own warning instead
            // of acting.
            menu(action[0]);
            assertEquals(string(action[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void deleteListsTheItemsAndRemovesFoldersWithTheirContents() throws Exception {
        select("docs", "a.txt");
        menu(R.id.action_delete);
        String message = shadowOf(dialog()).getMessage().toString();
        // Each selected item appears with its size: a.txt as 5 B, and docs as a count of its one
        // entry, the folder inner.
        assertTrue(message, message.contains("a.txt : 5 B") && message.contains("docs : 1 file(s)"));

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForWorker();
        assertFalse(file("docs").exists());
        assertFalse(file("a.txt").exists());
        assertEquals(string(R.string.m_delete_success), ShadowToast.getTextOfLatestToast());
        // The list reloads after the job and shows the remaining entries in sorted order.
        assertEquals(List.of("b.mp3", "noext", "target"), names(activity));
    }

    @Test
    public void copyHereCopiesFoldersWithTheirContentsAndKeepsExistingTargets() throws Exception {
        select("docs", "a.txt");
        menu(R.id.action_copy);
        tap(activity, "target");
        menu(R.id.action_copyhere);
        waitForWorker();
        assertEquals(string(R.string.m_copy_success), ShadowToast.getTextOfLatestToast());
        // The 19 bytes show that deep.txt was copied two levels down, contents and all.
        assertEquals(19, file("target/docs/inner/deep.txt").length());
        assertEquals(5, file("target/a.txt").length());
        assertEquals(List.of("a.txt", "docs"), names(activity));

        // Shrinks the copy to one byte, so the second copy can show that an existing target is not
        // overwritten.
        Files.write(file("target/a.txt").toPath(), new byte[] {1});
        tapCrumb(activity, 0);
        menu(R.id.action_cancel);
        select("a.txt");
        menu(R.id.action_copy);
        tap(activity, "target");
        menu(R.id.action_copyhere);
        waitForWorker();
        // Copying onto an existing name reports an error and leaves the target as it was, at one
        // byte.
        assertEquals(string(R.string.e_copy_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, file("target/a.txt").length());

        tapCrumb(activity, 0);
        menu(R.id.action_cancel);
        select("docs");
        menu(R.id.action_copy);
        tap(activity, "docs");
        menu(R.id.action_copyhere);
        // Copying a folder into itself is refused right after the menu action, before any wait,
        // and nothing is made on disk.
        assertEquals(string(R.string.e_copy_self), ShadowToast.getTextOfLatestToast());
        assertFalse(file("docs/docs").exists());
        tap(activity, "inner");
        // It is also refused for a folder inside the copied one, docs/inner.
        menu(R.id.action_copyhere);
        waitForWorker();
        assertEquals(string(R.string.e_copy_self), ShadowToast.getTextOfLatestToast());
        assertFalse(file("docs/inner/docs").exists());
    }

    @Test
    public void moveHereMovesTheItems() throws Exception {
        select("a.txt", "docs");
        menu(R.id.action_move);
        tap(activity, "target");
        menu(R.id.action_movehere);
        waitForWorker();
        assertEquals(string(R.string.m_move_success), ShadowToast.getTextOfLatestToast());
        assertTrue(file("target/docs/inner/deep.txt").exists());
        assertFalse(file("a.txt").exists());
        assertEquals(List.of("a.txt", "docs"), names(activity));

        // A new two-byte a.txt at the root now clashes with the five-byte one already moved into
        // target.
        Device.write(file("a.txt"), 2);
        tapCrumb(activity, 0);
        menu(R.id.action_cancel);
        select("a.txt");
        menu(R.id.action_move);
        tap(activity, "target");
        menu(R.id.action_movehere);
        waitForWorker();
        assertEquals(string(R.string.e_move_error), ShadowToast.getTextOfLatestToast());
        // Neither file changes: the root copy keeps its 2 bytes and the one in target keeps its 5.
        assertEquals(2, file("a.txt").length());
        assertEquals(5, file("target/a.txt").length());
    }

    @Test
    public void renameRenamesTheOneSelectedItem() throws Exception {
        select("a.txt", "b.mp3");
        menu(R.id.action_rename);
        // Rename takes exactly one item, so having two selected gives the warning.
        assertEquals(string(R.string.w_rename_many), ShadowToast.getTextOfLatestToast());

        // Tapping b.mp3 again deselects it and leaves a.txt as the only selection.
        tap(activity, "b.mp3");
        menu(R.id.action_rename);
        EditText name = (EditText) shadowOf(dialog()).getView();
        // The dialog's view is the name field, filled with the current name.
        assertEquals("a.txt", name.getText().toString());
        name.setText("z.txt");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForWorker();
        assertEquals(string(R.string.m_rename_success), ShadowToast.getTextOfLatestToast());
        assertTrue(file("z.txt").exists());
        assertTrue(names(activity).contains("z.txt"));

        select("noext");
        menu(R.id.action_rename);
        ((EditText) shadowOf(dialog()).getView()).setText("z.txt");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForWorker();
        // z.txt exists by now, so renaming noext to it fails and noext keeps its name.
        assertEquals(string(R.string.e_rename_error), ShadowToast.getTextOfLatestToast());
        assertTrue(file("noext").exists());
    }

    @Test
    public void shareSendsTheContentUrisWithTheFirstItemsType() throws Exception {
        select("b.mp3", "a.txt");
        menu(R.id.action_share);
        // The started activity is a chooser, and the send intent travels in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The type comes from the first item in list order, not tap order: a.txt sorts before
        // b.mp3, which gives text/plain.
        assertEquals("text/plain", send.getType());
        // As the receiving app gets it, after crossing to its process.
        Parcel parcel = Parcel.obtain();
        send.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ArrayList<Uri> uris = Intent.CREATOR.createFromParcel(parcel).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Shared files go out as URIs of the app's provider authority.
        assertEquals("com.ds.shinefilemanager.provider", uris.get(1).getAuthority());

        menu(R.id.action_cancel);
        select("noext");
        menu(R.id.action_share);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A file without an extension gives the wildcard type.
        assertEquals("*/*", send.getType());
    }

    @Test
    public void propertiesShowTheOneSelectedItem() {
        select("docs", "a.txt");
        menu(R.id.action_info);
        // Properties also take only one item.
        assertEquals(string(R.string.w_info_many), ShadowToast.getTextOfLatestToast());

        // Deselects a.txt and leaves docs as the one item.
        tap(activity, "a.txt");
        menu(R.id.action_info);
        String message = shadowOf(dialog()).getMessage().toString();
        // The path shown is the folder that holds docs, the storage root. Where a value depends on
        // the time or the disk, only the start of the line is checked.
        for (String expected : new String[] {"Name: docs", "Path: " + storage, "File-Type: Directory",
                "Size: 1 file(s)", "Write Access: true", "Read Access: true", "Modified Date: 20", "Total Space: ",
                "Free Space: "}) {
            assertTrue(message, message.contains(expected));
        }
    }
}
