/*
 * Robolectric tests drive MainActivity through the Device helpers over a storage tree that setUp
 * rebuilds before each test, with folder "docs" (holding a.txt, .hidden and the empty folder
 * "empty"), b.txt and .secret. The tests check the hidden-files setting, the about dialog, the
 * rate and tell-a-friend intents, the ad views' log lines, state kept across activity recreation,
 * and a second storage volume. Assertions read rows, names and breadcrumbs back from the live
 * views, so each action is followed by idling the main looper.
 */
package com.ds.shinefilemanager;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import static com.ds.shinefilemanager.Device.crumbs;
import static com.ds.shinefilemanager.Device.idle;
import static com.ds.shinefilemanager.Device.launch;
import static com.ds.shinefilemanager.Device.list;
import static com.ds.shinefilemanager.Device.names;
import static com.ds.shinefilemanager.Device.rows;
import static com.ds.shinefilemanager.Device.start;
import static com.ds.shinefilemanager.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16 to 20: settings, about, rate and tell a friend, ads, rotation, several volumes. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Root of the tree that Device.storage builds; the copy test looks for files under it, and the
     * volume test expects its name on the first row.
     */
    private File storage;

    @Before
    public void setUp() throws Exception {
        storage = Device.storage("docs/a.txt", "docs/.hidden", "docs/empty/", "b.txt", ".secret");
    }

    /**
     * Sends the item straight to onOptionsItemSelected, with no menu inflated. It then idles so
     * that started activities, dialogs and posted work exist before the caller asserts.
     */
    private static void menu(MainActivity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    @Test
    public void showHiddenFilesReloadsTheFolderOnReturnAndIsKept() {
        ActivityController<MainActivity> main = launch(true);
        MainActivity activity = main.get();
        tap(activity, "docs");
        // Settings opens as a separate activity, so the test builds SettingsActivity from the
        // intent that MainActivity started.
        menu(activity, R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The checkbox is found as the first child of the content view, not by id.
        CheckBox showHidden = (CheckBox) ((android.view.ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        showHidden.performClick();
        // Only this stop and restart sequence gives MainActivity the chance to reload. The folder
        // must then be re-listed with .hidden sorted first, while the breadcrumbs stay at Home >
        // docs.
        main.pause().stop().restart().start().resume();
        assertEquals(List.of(".hidden", "a.txt", "empty"), names(activity));
        assertEquals(List.of("Home", "docs"), crumbs(activity));

        // A fresh activity also shows .secret at the top level, so the setting persists beyond the
        // activity that was open when it changed.
        assertEquals(List.of(".secret", "b.txt", "docs"), names(start(true)));
        // A second click turns the setting off, and after the next return .hidden is gone again.
        showHidden.performClick();
        main.pause().stop().restart().start().resume();
        assertEquals(List.of("a.txt", "empty"), names(activity));
    }

    @Test
    public void aboutRateAndTellAFriend() {
        MainActivity activity = start(true);
        menu(activity, R.id.action_about);
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        TextView message = (TextView) about.findViewById(android.R.id.message);
        // The dialog text must hold the app name, a blank line, then the version line.
        assertTrue(message.getText().toString().contains(activity.getString(R.string.app_name) + "\n\nVersion 1.1.1"));
        // A LinkMovementMethod is needed for links in the message to respond to taps.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);

        // With no activity checks, the first rate request is recorded with the market: URI.
        menu(activity, R.id.action_rate);
        assertEquals("market://details?id=com.ds.shinefilemanager",
                shadowOf(activity).getNextStartedActivity().getDataString());
        ComponentName browser = new ComponentName("web", "web.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        // From here an intent that no activity resolves fails to start. Only the browser
        // registered above resolves, and only for http, so the test expects rate to fall back to
        // the Play Store web address.
        shadowOf(activity.getApplication()).checkActivities(true);
        menu(activity, R.id.action_rate);
        assertEquals("http://play.google.com/store/apps/details?id=com.ds.shinefilemanager",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Checks are off again so that the share chooser starts without a registered target.
        shadowOf(activity.getApplication()).checkActivities(false);
        menu(activity, R.id.action_friend);
        // The started intent is a chooser, and the ACTION_SEND intent is its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.ds.shinefilemanager"));
    }

    /**
     * Counts entries under AdView's log tag whose message matches exactly, so "banner paused"
     * never matches "banner resumed".
     */
    private static long adLogs(String message) {
        return ShadowLog.getLogsForTag("AdStandIn").stream().filter(log -> log.msg.equals(message)).count();
    }

    @Test
    public void theBannerStandsUnderTheListAndEveryFourthStepShowsAnInterstitial() {
        ActivityController<MainActivity> main = launch(true);
        MainActivity activity = main.get();
        LinearLayout listLayout = (LinearLayout) activity.findViewById(R.id.listlayout);
        // The list layout has exactly two children, and the second, the banner, sits under the
        // list.
        assertEquals(2, listLayout.getChildCount());
        assertTrue(listLayout.getChildAt(1) instanceof AdView);
        assertEquals(View.VISIBLE, listLayout.getChildAt(1).getVisibility());

        ListView list = list(activity);
        // Eight steps alternate a long press on the first row with the multi-select menu item,
        // each closed with back. With an interstitial every fourth step, that yields at least two
        // "interstitial shown" lines.
        for (int step = 0; step < 8; step++) {
            if (step % 2 == 0) {
                list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
            } else {
                menu(activity, R.id.action_multiple);
            }
            idle();
            activity.onBackPressed();
        }
        assertTrue(adLogs("interstitial shown") >= 2);

        // This chain pauses twice, resumes once and destroys once, and the asserted log counts are
        // exactly those numbers.
        main.pause().resume().pause().stop().destroy();
        assertEquals(2, adLogs("banner paused"));
        assertEquals(1, adLogs("banner resumed"));
        assertEquals(1, adLogs("banner destroyed"));
    }

    @Test
    public void rotationKeepsCrumbsRowsPathAndSelection() throws InterruptedException {
        ActivityController<MainActivity> main = launch(true);
        tap(main.get(), "docs");
        menu(main.get(), R.id.action_multiple);
        tap(main.get(), "a.txt");

        // recreate rebuilds the activity as rotation does. The path, rows, multi-select mode, the
        // selected first row and the visible fifth child of that row must all come back.
        MainActivity rotated = main.recreate().get();
        idle();
        assertEquals(List.of("Home", "docs"), crumbs(rotated));
        assertEquals(List.of("a.txt", "empty"), names(rotated));
        assertEquals(rotated.SELECTION_MULTI, rotated.selection_type);
        assertTrue(rows(rotated)[0].isSelected);
        assertEquals(View.VISIBLE, ((RelativeLayout) list(rotated).getChildAt(0)).getChildAt(4).getVisibility());

        rotated.onBackPressed();
        tap(rotated, "empty");
        assertEquals(List.of("Home", "docs", "empty"), crumbs(rotated));
        // The activity is recreated again at depth three, and back must still step up to the docs
        // listing.
        MainActivity again = main.recreate().get();
        assertEquals(List.of("Home", "docs", "empty"), crumbs(again));
        again.onBackPressed();
        assertEquals(List.of("a.txt", "empty"), names(again));

        menu(again, R.id.action_multiple);
        tap(again, "a.txt");
        menu(again, R.id.action_copy);
        // The activity is recreated between copy and paste, so the pending copy must survive
        // recreation for copyhere to work.
        MainActivity copying = main.recreate().get();
        tap(copying, "empty");
        menu(copying, R.id.action_copyhere);
        // The test polls up to 1000 times, 10 ms apart (about ten seconds), while progress is
        // non-null. It idles each time so the background copy can report back before the target
        // file is checked.
        for (int i = 0; i < 1000 && copying.progress != null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(new File(storage, "docs/empty/a.txt").exists());
    }

    /** The device with a second storage volume mounted, as a memory card adds one. */
    @Implements(Environment.class)
    public static class ShadowCardEnvironment extends ShadowEnvironment {
        /**
         * The second volume's folder, which the test sets before the activity starts.
         */
        static File card;

        @Implementation
        protected static File[] buildExternalStorageAppCacheDirs(String packageName) {
            File primary = new File(getExternalStorageDirectory(), packageName + "-cache");
            File onCard = new File(card, "Android/data/" + packageName + "/cache");
            onCard.mkdirs();
            return new File[] {primary, onCard};
        }
    }

    @Test
    @Config(shadows = ShadowCardEnvironment.class)
    public void withASecondVolumeTheTopListsOneLabelledRowPerVolume() throws Exception {
        ShadowCardEnvironment.card = new File("target/card").getAbsoluteFile();
        // The card counts as a volume only once Environment reports it as mounted.
        ShadowEnvironment.setExternalStorageState(ShadowCardEnvironment.card, Environment.MEDIA_MOUNTED);
        MainActivity activity = start(true);
        FileItems[] volumes = rows(activity);
        assertEquals(2, volumes.length);
        assertEquals(activity.getString(R.string.lable_root1), volumes[0].lable);
        // The second label is lable_root2 followed by its index, 1.
        assertEquals(activity.getString(R.string.lable_root2) + 1, volumes[1].lable);
        assertEquals(storage.getName(), volumes[0].file);

        // The card's root is where the walk up from its cache folder leaves the file system: on a
        // device the card's mount point, here the mount point that holds target/.
        String cardRow = volumes[1].subtitle1;
        tap(activity, volumes[1].file);
        assertEquals(List.of("Home", volumes[1].file), crumbs(activity));
        // The card row's subtitle must equal the number of rows found inside. For example, 3 rows
        // gives "3 file(s)".
        assertEquals(cardRow, rows(activity).length + " file(s)");

        activity.onBackPressed();
        tap(activity, storage.getName());
        // .secret is absent from this list because the hidden-files setting is off in this test.
        assertEquals(List.of("b.txt", "docs"), names(activity));
    }
}
