/*
 * Android activity that browses external storage one folder at a time and also serves as a
 * ringtone picker. Rows come from loadFileList, or from getContentCursor in picker mode, which
 * fill fileList and then call showHierarchy, updateActionBarItems and showList. Taps go through
 * onItemClick, which pushes a level onto path, crumbs and indexing; executeBackEvent and
 * breadcrumb taps in onClick pop levels and reload. The selection_type field decides which menu is
 * inflated, whether checkboxes show and what a tap does. Copy, move, delete and rename run on
 * WorkerThread instances, which report back through updateAppUI, so progress and the reload after
 * the work happen on the UI thread.
 */
package com.ds.shinefilemanager;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.os.EnvironmentCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import static com.ds.shinefilemanager.Constants.Logger;

/**
 * The activity is its own listener for row taps, long presses, breadcrumb taps and search view
 * events. Most handlers read or change the shared fields path, crumbs, indexing, fileList,
 * firstLvl and selection_type, so a change to how one handler moves between levels has to be
 * matched in the others.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Set to this in onCreate. The dialog listeners and createNew's media-scan broadcast use it.
     */
    Context context;
    /**
     * Storage roots from getSdCardPaths. When it holds more than one entry, the top level lists
     * one row per volume instead of a folder's contents, and row i opens rootList[i].
     */
    private String[] rootList;
    /**
     * Rows currently on screen. A row's list position equals its index here, and selection state
     * is kept in each item's isSelected flag rather than in the row views, so it survives row
     * recycling.
     */
    private FileItems[] fileList;
    /**
     * Full paths of the listed entries, filled in the order the folder returned them and handed to
     * BackgroundWorker. Sorting fileList afterwards does not reorder this array.
     */
    public String[] filePathList;
    /**
     * Static, and set back to null on every folder load just before a BackgroundWorker is started
     * with filePathList.
     */
    public static HashMap<String, Integer> imageIdMap = null;
    /**
     * Request code that onRequestPermissionsResult matches to start the first listing once read
     * access is granted.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_MEMORY = 100;
    /**
     * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000. The product is computed
     * in int arithmetic and fits below the int limit before it is widened to long.
     */
    public final static long SEVEN_DAY = 7 * 24 * 60 * 60 * 1000;
    /**
     * Request code for the write-settings case, which the result handler only logs.
     */
    private final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 101;
    /**
     * Static handle to the live activity. getSdCardPaths is static and reads it, so onCreate
     * assigns it before calling that method.
     */
    public static MainActivity sContext;
    /**
     * True only while a first listing or a restore runs, which makes showList attach the click and
     * long-click listeners once rather than on every reload.
     */
    public boolean isFirst = false;
    /**
     * True only during a reload that moves up a level. showHierarchy then removes the last
     * breadcrumb view instead of adding one, and autoAnimation slides the list in from the left.
     */
    public boolean isBackPressed = false;
    /**
     * crumbs holds breadcrumb names starting with "Home", and indexing holds the row position
     * opened at each level. Both are pushed and popped together to rebuild path and the scroll
     * position.
     */
    public ArrayList<String> crumbs = new ArrayList<String>();
    public ArrayList<Integer> indexing = new ArrayList<Integer>();
    public ArrayList<Boolean> multiSelection = new ArrayList<Boolean>();
    /**
     * Row position that showList scrolls to on the next display. It is set from the popped
     * indexing entry when going back, and reset to 0 after use so forward navigation starts at the
     * top.
     */
    int lastIndex = 0;
    /**
     * True while the top of the storage is shown, that is when crumbs holds only "Home". This
     * drives the volume list, the up arrow and the exit-on-back behaviour.
     */
    private Boolean firstLvl = true;
    /**
     * Set by the first back press at the top level. Together with time_back_pressed it makes a
     * second press within 2000 ms close the activity.
     */
    private Boolean isExit = false;
    /**
     * Folder whose contents are listed. It starts at primary external storage and is changed by
     * row taps, back presses, breadcrumb taps, openFolder and restore.
     */
    private File path = new File(Environment.getExternalStorageDirectory() + "");
    Long time_back_pressed;
    /**
     * Name of the most recently tapped row, joined to path to find the file or folder.
     */
    private String chosenFile = "";
    public boolean isSelected = false;
    /**
     * Files captured by the copy or move action. They stay set while the user browses to a
     * destination, and the paste actions and instance state read them from here.
     */
    File[] selectedList = null;
    /**
     * These values are ordered on purpose: code tests selection_type < SELECTION_MULTI for plain
     * browsing and >= SELECTION_MULTI for checkbox modes. PICKER and SEARCH therefore have to be
     * excluded explicitly wherever checkboxes must stay hidden.
     */
    public final int SELECTION_NONE = 0;
    public final int SELECTION_MULTI = 1;
    public final int SELECTION_MOVE = 2;
    public final int SELECTION_COPY = 3;
    public final int SELECTION_PICKER = 4;
    public final int SELECTION_SEARCH = 5;
    /**
     * Current mode, one of the SELECTION_ values. onCreateOptionsMenu, showList, showHideCheckbox,
     * onBackPressed and onItemClick all branch on it.
     */
    public int selection_type = SELECTION_NONE;
    private Tracker mTracker;
    /**
     * Positions in fileList whose isSelected flag is set, rebuilt in ascending order by
     * fetchSelectedItems before every action that reads it. updateUI empties it after a worker
     * finishes.
     */
    private ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();
    /**
     * Ad helper, created on the first onResume because onCreate does not create it. Every other
     * use checks it for null.
     */
    CustomAdManager cam = null;
    private boolean isMultipleStorage = false;
    /**
     * The single tracked progress spinner. showProgressBar(false) dismisses whichever dialog this
     * field holds and then clears it.
     */
    ProgressDialog progress = null;
    /**
     * Static helper replaced with a new CacheHelper on every onCreate.
     */
    public static CacheHelper ch = null;
    /**
     * Search field taken from the search menu. It stays null until that menu has been inflated
     * once, which is why onBackPressed checks it.
     */
    private SearchView searchView;
    /**
     * Static counter raised on entering multi-select and on each search. When it reaches a
     * multiple of 4, an interstitial ad is requested, for example at the fourth step.
     */
    private static int stepCounter = 1;
    /**
     * Which storage togglePath switches to next. It flips on each call that finds a secondary
     * storage.
     */
    boolean isPrimary = true;
    /**
     * Whether the search button is showing. onCreateOptionsMenu sets up the search view only while
     * this is true, so later menu rebuilds in search mode do not replay the close animation or
     * reset the field.
     */
    boolean isFabOpen = true;


    /**
     * Picker mode is decided from the launching intent before any listing, because loadFileList
     * reads MediaStore audio instead of the folder when selection_type is SELECTION_PICKER.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger("picker" + getIntent().getAction() + ":" + getIntent().getStringExtra(RingtoneManager.EXTRA_RINGTONE_TYPE));
        if (getIntent().getAction().equals(RingtoneManager.ACTION_RINGTONE_PICKER)) {
            selection_type = SELECTION_PICKER;
        }
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        // Settings are loaded before the first listing, which reads SettingsActivity flags such as
        // the hidden-file switch.
        SettingsActivity.loadAppSettings(this);
        ch = new CacheHelper();
        context = this;
        // Must come before getSdCardPaths, which reads the static sContext to find the external
        // cache folders.
        sContext = this;
        // Below this API level only the primary external storage is offered as a root, so the top
        // level lists that folder directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            rootList = getSdCardPaths(false);
        } else {
            rootList = new String[] {Environment.getExternalStorageDirectory() + ""};
        }
        // Root breadcrumb. The first listing calls showHierarchy(null), which draws it as the
        // first view in the bar.
        crumbs.add("Home");
        Logger("onCreate");
        // Lists at once when read access is already held. Otherwise the listing waits for
        // onRequestPermissionsResult.
        requestPermissions(savedInstanceState, Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_READ_MEMORY);
        FloatingActionButton fab = findViewById(R.id.actionSearch);
        // The search button switches to search mode and rebuilds the menu, and onCreateOptionsMenu
        // then inflates and expands the search field.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selection_type = SELECTION_SEARCH;
                updateActionBarItems();
            }
        });
    }

    /**
     * An overload of the framework name with a single permission and a saved state. On Android M
     * and later, without the permission, it only asks the system and returns. Otherwise, for the
     * read request, it lists the start folder on a fresh start or rebuilds from the saved state.
     */
    public void requestPermissions(Bundle savedInstanceState, String mPermission, int permissionID) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
                mPermission)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[] {mPermission},
                    permissionID);

        } else {
            // Only the storage-read request leads to a listing here. Other request codes do
            // nothing once already granted.
            if (permissionID == MY_PERMISSIONS_REQUEST_READ_MEMORY) {
                // isFirst is raised around the load so showList attaches the list listeners during
                // this first display.
                if (savedInstanceState == null) {
                    isFirst = true;
                    loadFileList();
                    isFirst = false;
                } else {
                    restoreInstanceState(savedInstanceState);
                }
            }
        }
    }

    /**
     * On this path the saved state is not consulted: a granted read permission always starts a
     * fresh listing, and a denial leaves the screen empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Logger("request permission 3");
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_MEMORY: {

                // grantResults can be empty when the request was interrupted, so the length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isFirst = true;
                    loadFileList();
                    isFirst = false;
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
            {
                Logger("Settings permission granted.");
                break;
            }
        }
    }


    /**
     * Returns true below Android M, where no special grant is needed. On M and later, when this
     * app cannot write system settings, it shows a dialog and returns false at once, so the caller
     * does not wait for the user's answer and the user must tap again after granting.
     */
    private boolean checkSystemWritePermission() {

        boolean retVal = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            retVal = Settings.System.canWrite(this);
            Logger("Can Write Settings: " + retVal);

            if(retVal == false){
                AlertDialog.Builder newDialog = new AlertDialog.Builder(this);
                newDialog.setTitle(R.string.l_allow);
                newDialog.setMessage(R.string.m_allow_ringtone);
                newDialog.setPositiveButton(R.string.l_yes, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the write-settings page for this app in
                        // particular.
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        startActivity(intent);
                    }
                });

                newDialog.setNegativeButton(R.string.l_no, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.cancel();
                        Toast.makeText(context, R.string.e_allow_ringtone, Toast.LENGTH_LONG).show();
                    }
                });
                newDialog.show();
            }
        }
        return retVal;
    }

    /**
     * True when the active network is connected or connecting. With no active network,
     * getActiveNetworkInfo returns null and the method returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * The saved keys are read back under the same names by restoreInstanceState, so a key renamed
     * in one place has to be renamed in the other.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger("onSave" + crumbs);
        // The guard skips saving when the framework passes no bundle, but the superclass still
        // runs.
        if(outState != null) {
            outState.putStringArrayList("STR", crumbs);
            outState.putIntegerArrayList("INDEXING", indexing);
            // Everything needed to rebuild the screen without listing the folder again: the
            // breadcrumbs, the scroll positions, the current items, the mode and the items being
            // copied or moved.
            outState.putSerializable("FILE_LIST", fileList);
            outState.putString( "PATH", path.getAbsolutePath() );
            outState.putInt("SELECTION_TYPE", selection_type);
            outState.putSerializable("SELECTED_LIST", selectedList);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Pauses the banner with the activity. The banner is resumed or first created in onResume.
     */
    @Override
    protected void onPause () {
        if(cam != null && cam.mAdView != null) {
            cam.mAdView.pause();
        }
        super.onPause();
    }

    /**
     * On the first resume no ad helper exists, so one is built on the list layout and loads its
     * ads. Later resumes only resume the existing banner.
     */
    @Override
    protected void onResume () {
        super.onResume();
        if(cam != null && cam.mAdView != null) {
            cam.mAdView.resume();
        } else {
            cam = new CustomAdManager(this, findViewById(R.id.listlayout));
            cam.loadAds();
        }
    }

    @Override
    protected void onDestroy () {
        if(cam != null && cam.mAdView != null) {
            cam.mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Reloads when settings or a finished file operation raised isReloadRequire. loadFileList
     * clears the flag and, seeing it, skips adding a duplicate breadcrumb.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(SettingsActivity.isReloadRequire) {
            loadFileList();
        }
    }

    /**
     * Rebuilds the screen from saved state without listing the folder again. The breadcrumb bar is
     * redrawn by replaying each saved crumb through showHierarchy, which adds views tagged 0, 1, 2
     * and so on, the same indexes that onClick maps back to crumbs.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        Logger("onRestore");
        crumbs = savedInstanceState.getStringArrayList("STR");
        indexing = savedInstanceState.getIntegerArrayList("INDEXING");
        fileList  = (FileItems[]) savedInstanceState.getSerializable("FILE_LIST");
        path = new File(savedInstanceState.getString("PATH"));
        selection_type = savedInstanceState.getInt("SELECTION_TYPE", SELECTION_NONE);
        selectedList = (File[]) savedInstanceState.getSerializable("SELECTED_LIST");
        Logger("in restore " + fileList.length);
        // A saved depth below "Home" means the screen is not at the top level, which controls the
        // up arrow and the volume list.
        if(crumbs.size() > 1) {
            firstLvl = false;
        }
        for(int i=0; i<crumbs.size(); i++) {
            showHierarchy(crumbs.get(i));
        }
        // Lets showList attach the list listeners, because this display replaces the first
        // listing.
        isFirst = true;
        showList();
        isFirst = false;
        // Brings the row checkboxes, selection flags and menu in line with the restored mode.
        showHideCheckbox();
    }

    /**
     * invalidateOptionsMenu only schedules onCreateOptionsMenu to run again, while the up arrow is
     * updated at once.
     */
    public void updateActionBarItems() {
        Logger("in update action bar");
        invalidateOptionsMenu();
        showActionButton();
    }

    /**
     * Each show creates a new spinner dialog and keeps it in progress. Hiding dismisses the
     * tracked dialog and clears the field, and it does nothing when no dialog is tracked.
     */
    private void showProgressBar(boolean isShow) {
        if(isShow) {
            progress=new ProgressDialog(this);
            progress.setTitle(R.string.i_please_wait);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.show();
        } else {
            if(progress != null) {
                progress.dismiss();
                progress.hide();
                progress = null;
            }
        }

    }

    /**
     * Status codes used by worker reports: 0 opens the spinner, 1 sets its message, 2 closes it
     * and reloads the folder, 3 closes it without reloading, and 4 closes it, returns to
     * multi-select and reloads. An empty message shows no toast. Any other code is ignored.
     */
    private void updateUI(String msg, int status) {
        switch (status) {
            case 0:
                showProgressBar(true);
                break;
            case 1:
                if(progress != null) {
                    progress.setMessage(msg);
                }
                break;
            case 3:
                showProgressBar(false);
                if(!msg.equals("")) {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                showProgressBar(false);
                // Marks the coming reload as a redraw of the same folder, so loadFileList does not
                // add a second breadcrumb for it. loadFileList clears the flag again.
                SettingsActivity.isReloadRequire = true;
                selectedIndexes = new ArrayList<Integer>();
                loadFileList();
                if(!msg.equals("")) {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                break;
            case 4:
                showProgressBar(false);
                // Unlike status 2, this keeps the user in multi-select after the reload.
                selection_type = SELECTION_MULTI;
                SettingsActivity.isReloadRequire = true;
                selectedIndexes = new ArrayList<Integer>();
                loadFileList();
                if(!msg.equals("")) {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Worker threads call this one. It posts updateUI to the UI thread, because the dialogs,
     * toasts and list may only be touched there.
     */
    public void updateAppUI(final String msg, final int status) {
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                updateUI(msg, status);
            }
        });
    }

    /**
     * Orders rows by file name ignoring case, and both type branches do the same. For example
     * "apple" sorts before "Banana", which a case-sensitive compare would put first because 'B' is
     * 66 and 'a' is 97.
     */
    public class ItemSort implements Comparator<FileItems> {
        int type = 0;
        public ItemSort(int type) {
            this.type = type;
        }

        @Override
        public int compare(FileItems lhs, FileItems rhs) {
            if(this.type == 0) {
                return lhs.file.compareToIgnoreCase(rhs.file);
            } else {
                return lhs.file.compareToIgnoreCase(rhs.file);
            }


        }
    }

    /**
     * Always sorts by name with ItemSort(0), whatever type is passed. The result is a fresh array
     * in sorted order.
     */
    public FileItems[] sort(FileItems[] itemList, int type){
        ItemSort sorter = new ItemSort(0);//sort based on name
        List<FileItems> list = Arrays.asList(itemList);
        Collections.sort(list, sorter);
        return list.toArray(new FileItems[0]);
    }

    /**
     * Creates the entry inside the current path. An empty name or an existing entry gives a
     * warning toast and returns false, and an exception is shown in a toast and also returns
     * false. Otherwise created becomes true once the create call returns without throwing, and the
     * caller then reloads through updateUI(..., 2).
     */
    public boolean createNew(String newName, boolean isDir) {
        boolean created = false;
        File myDirectory = new File(path, newName);
        try {
            if (newName.length() == 0) {
                Toast.makeText(this, R.string.w_new_name, Toast.LENGTH_LONG).show();
            } else if (myDirectory.exists()) {
                Toast.makeText(this, R.string.w_new_exist, Toast.LENGTH_LONG).show();
            } else {
                if (isDir) {
                    // mkdirs also creates any missing folders in between, so a name such as "a/b"
                    // would create two levels.
                    myDirectory.mkdirs();
                } else {
                    myDirectory.createNewFile();
                }
                // Asks the media scanner to index the new entry, so media apps can see it.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(myDirectory)));
                created = true;
            }
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.e_new_exc) + e, Toast.LENGTH_LONG).show();
        }
        return created;
    }

    /**
     * A long press enters multi-select only from plain browsing. In other modes it does nothing.
     * The step counter feeds the every-fourth-step interstitial check in showHideCheckbox.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Logger("long click " + parent + ":" + view + ":" + position + ":" + id);
        if (selection_type <= SELECTION_NONE) {
            selection_type = SELECTION_MULTI;
            stepCounter ++;
            ListView listView = findViewById(R.id.list);
            EfficientAdapter ea = (EfficientAdapter) listView.getAdapter();
            ea.setCheckboxVisible(selection_type >= SELECTION_MULTI);
            showHideCheckbox();
        }
        // Returning false reports the long press as not consumed.
        return false;
    }

    /**
     * Runs when the user closes the search field. It plays the reopen animation on the search
     * button, leaves search mode and rebuilds the menu. Returning false lets the SearchView finish
     * its own close handling.
     */
    @Override
    public boolean onClose () {
        Logger("onclose " + selection_type);
        FloatingActionButton fab = findViewById(R.id.actionSearch);
        fab.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fab_open));

        selection_type = SELECTION_NONE;
        isFabOpen = true;
        updateActionBarItems();
        return false;
    }

    /**
     * Keeps the breadcrumb bar in step with crumbs. A null title means the last crumb, which is
     * how loadFileList adds the folder it has just opened. While isBackPressed is set, the title
     * is ignored and the last view is removed instead.
     */
    public void showHierarchy(String title) {
        LinearLayout ll = findViewById(R.id.infobar);
        if (title == null) {
            title = crumbs.get(crumbs.size() - 1);
        }
        Logger("adding " + isBackPressed + ":" + title);
        if (!isBackPressed) {
            TextView tv = new TextView(this);
            Logger("in show " + title + ":" + ll.getChildCount());
            tv.setText(title);
            // The tag is the view's position in the bar, which equals its index in crumbs. onClick
            // uses it to work out how many levels to pop.
            tv.setTag(ll.getChildCount());
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            tv.setBackgroundResource(R.drawable.ic_label);
            tv.setOnClickListener(this);
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            ll.addView(tv, lp);
            // Keeps the newest crumb in view when the bar is wider than the screen.
            autoSmoothScroll();
        } else {
            if (ll.getChildCount() > 0) {
                ll.removeViewAt(ll.getChildCount() - 1);
            }
        }

    }

    /**
     * The 100 ms delay gives the new crumb time to be laid out, so the scroll reaches the real
     * right end instead of the old one.
     */
    public void autoSmoothScroll() {
        final HorizontalScrollView hsv = findViewById(R.id.infoscroller);
        hsv.postDelayed(new Runnable() {
            @Override
            public void run() {
                //This will scroll the scrollview to its right end.
                hsv.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100L);
    }

    /**
     * Slides the list in from the right when going deeper and from the left when going back,
     * starting one list width off-screen. Below API 12 the list appears without animation.
     */
    public void autoAnimation(ListView lv) {
        Logger("SDK version " + Build.VERSION.SDK_INT + ":" + Build.VERSION_CODES.HONEYCOMB_MR1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            int startX = lv.getWidth();
            int endX = 0;
            if (isBackPressed) {
                startX = -lv.getWidth();
                endX = 0;
            }
            lv.setTranslationX(startX);
            lv.animate().translationX(endX).setDuration(100);
        }
    }

    /**
     * Shows the up arrow only below the top level and only in plain browsing or picker mode.
     * Checkbox and search modes hide it, so back there leaves the mode rather than the folder.
     */
    public void showActionButton() {
        ActionBar ab = getSupportActionBar();
        Logger("in show action button " + selection_type);
        if (!firstLvl && (selection_type < SELECTION_MULTI || selection_type == SELECTION_PICKER)){
            ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
            ab.setDisplayHomeAsUpEnabled(true);
        } else {
            ab.setHomeAsUpIndicator(0);
            ab.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Builds a new adapter over fileList on every call. Checkboxes are visible in MULTI, MOVE and
     * COPY and hidden in NONE, SEARCH and PICKER.
     */
    public void showList() {
        ListView lv = findViewById(R.id.list);
        if (fileList == null || fileList.length < 0) {
            Toast.makeText(this, R.string.e_no_items, Toast.LENGTH_SHORT).show();
        } else {
            EfficientAdapter eAdapter = new EfficientAdapter(this, fileList);
            eAdapter.setCheckboxVisible(!(selection_type < SELECTION_MULTI || selection_type == SELECTION_SEARCH || selection_type == SELECTION_PICKER));
            lv.setAdapter(eAdapter);
            // Scrolls back to the row that was opened at this level, then resets lastIndex so the
            // next forward move starts at the top.
            lv.setSelection(lastIndex);
            lastIndex = 0;
            autoAnimation(lv);
            // The ListView keeps its listeners across setAdapter calls, so they only need setting
            // on the first display.
            if (isFirst) {
                lv.setOnItemClickListener(this);
                lv.setOnItemLongClickListener(this);
            }
        }
    }


    /**
     * Click handler for a row checkbox. The tag holds the row position, and the state is written
     * to fileList so it survives scrolling and later reaches fetchSelectedItems.
     */
    public void onCheckboxClick(View v) {
        CheckBox cb = (CheckBox) v;
        int position = (Integer) cb.getTag();
        fileList[position].isSelected = cb.isChecked();
        Logger("checkbox clicked" + cb.isChecked() + ":" + position);
    }

    /**
     * Picks the menu for the current mode. Picker mode matches no case and shows an empty menu. In
     * search mode the search menu is inflated only while isFabOpen is true, and isFabOpen is then
     * set to false.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        Logger("in update action bar " + selection_type);
        int menuRes = R.menu.main;
        switch (selection_type) {
            case SELECTION_NONE:
                getMenuInflater().inflate(menuRes, menu);
                break;
            case SELECTION_MULTI:
                menuRes = R.menu.selection;
                getMenuInflater().inflate(menuRes, menu);
                break;
            case SELECTION_MOVE:
                menuRes = R.menu.moveselection;
                getMenuInflater().inflate(menuRes, menu);
                break;
            case SELECTION_COPY:
                menuRes = R.menu.copyselection;
                getMenuInflater().inflate(menuRes, menu);
                break;
            case SELECTION_SEARCH:
                if(isFabOpen) {
                    menuRes = R.menu.searchselection;
                    getMenuInflater().inflate(menuRes, menu);

                    final MenuItem searchItem = menu.findItem(R.id.search);
                    searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                    // Expanding the field here opens the keyboard straight away instead of showing
                    // only the search icon.
                    searchView.setIconified(false);


                    FloatingActionButton fab = findViewById(R.id.actionSearch);
                    fab.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fab_close));
                    isFabOpen = false;
                }

                break;
        }
        return true;
    }

    /**
     * A non-empty query opens SearchActivity with the term under "SEARCH_TERM" and counts as a
     * step for the ads. Every fourth step loads an interstitial, for example when the counter goes
     * from 3 to 4.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        if(s != null && s.length()>0) {
            Intent searchIntent = new Intent(this, SearchActivity.class);
            searchIntent.putExtra("SEARCH_TERM", s);
            startActivity(searchIntent);
            Logger("before search " + stepCounter);
            stepCounter ++;
            Logger("in search " + stepCounter);
            if (cam != null && stepCounter % 4 == 0) {
                cam.loadInterstitialAd();
            }
        }

        // Returning false lets the SearchView carry out its own submit handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    /**
     * Points path at the storage named by the EXTERNAL_STORAGE variable. When SECONDARY_STORAGE is
     * also set, calls alternate: the first goes to the secondary storage, the next back to the
     * primary, and so on.
     */
    private void togglePath() {
        String primary_sd = System.getenv("EXTERNAL_STORAGE");
        if (primary_sd != null) {
            Logger("EXTERNAL_STORAGE" + primary_sd);
            path = new File(primary_sd);
        }
        String secondary_sd = System.getenv("SECONDARY_STORAGE");
        if (secondary_sd != null) {
            Logger("SECONDARY_STORAGE" + secondary_sd);
            if(isPrimary) {
                path = new File(secondary_sd);
            } else {
                path = new File(primary_sd);
            }
            isPrimary = !isPrimary;
        }
    }


    /**
     * Finds storage volumes through the app's external cache folders, one per mounted volume, and
     * climbs from each to its volume root. The first entry is always the primary external storage
     * folder. For example, with two mounted cache folders and includePrimaryExternalStorage false,
     * the result is that folder plus the root of the second cache folder.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String[] getSdCardPaths(boolean includePrimaryExternalStorage) {
        final File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(sContext);
        final List<String> result = new ArrayList<>();
        // The primary folder goes in first, so every return below has at least one entry and
        // onCreate's rootList always starts with it.
        result.add(Environment.getExternalStorageDirectory().toString());
        if (externalCacheDirs == null || externalCacheDirs.length == 0) {
            return result.toArray(new String[0]);
        }
        // With a single cache folder there is only one volume. When it is missing, not mounted, or
        // emulated with the primary not wanted, the result stays at the primary folder alone.
        if (externalCacheDirs.length == 1) {
            if (externalCacheDirs[0] == null) {
                return result.toArray(new String[0]);
            }
            String storageState = EnvironmentCompat.getStorageState(externalCacheDirs[0]);
            if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
                return result.toArray(new String[0]);
            }
            if (!includePrimaryExternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                    Environment.isExternalStorageEmulated()) {
                return result.toArray(new String[0]);
            }
        }
        // Index 0 belongs to the primary volume. It is added as a climbed root only when asked
        // for, or when it is the only cache folder and passed the checks above.
        if (includePrimaryExternalStorage || externalCacheDirs.length == 1) {
            result.add(getRootOfInnerSdCardFolder(externalCacheDirs[0]));
        }
        // Later entries are secondary volumes. Missing or unmounted ones are skipped.
        for (int i = 1; i < externalCacheDirs.length; ++i) {
            final File file = externalCacheDirs[i];
            if (file == null) {
                continue;
            }
            String storageState = EnvironmentCompat.getStorageState(file);
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                result.add(getRootOfInnerSdCardFolder(externalCacheDirs[i]));
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Climbs from a folder to the root of the filesystem it lives on. For example
     * "/storage/card/Android/data/<package>/cache" stops at "/storage/card" when "/storage"
     * reports a different total size. A null input returns null.
     */
    private static String getRootOfInnerSdCardFolder(File file) {
        if (file == null) {
            return null;
        }
        final long totalSpace = file.getTotalSpace();
        while (true) {
            final File parentFile = file.getParentFile();
            // A parent with a different total size is taken to be on another filesystem. The root
            // of the tree has no parent, which also ends the loop.
            if (parentFile == null || parentFile.getTotalSpace() != totalSpace) {
                return file.getAbsolutePath();
            }
            file = parentFile;
        }
    }

    /**
     * Handles back and up presses. At the top level, the first press shows a hint and starts a
     * 2000 ms window, and a second press inside it closes the activity. Below the top, it pops one
     * level and reloads.
     */
    public void executeBackEvent() {
        // isExit is tested first, so the boxed time_back_pressed is only read after the first
        // press has set it.
        if (isExit && System.currentTimeMillis() <= time_back_pressed + 2000) {
            super.onBackPressed();
        } else if (firstLvl) {
            Toast.makeText(this, R.string.m_exit, Toast.LENGTH_SHORT).show();
            time_back_pressed = System.currentTimeMillis();
            isExit = true;
        } else {
            Logger("removing 1 ");
            // The popped indexing entry becomes lastIndex, so the parent list scrolls back to the
            // folder just left.
            String s = crumbs.remove(crumbs.size() - 1);
            lastIndex = indexing.remove(indexing.size() - 1);
            // Trims the last breadcrumb name off the path. For example,
            // "/storage/emulated/0/Music" with s = "Music" gives "/storage/emulated/0/", keeping
            // the trailing slash. crumbs and indexing are popped together so they stay in step with
            // path.
            path = new File(path.toString().substring(0, path.toString().lastIndexOf(s)));
            // Back at "Home" means the top level, where several roots are listed as volumes.
            if (crumbs.size() == 1) {
                firstLvl = true;
            }
            // Makes showHierarchy remove the last breadcrumb view and autoAnimation slide in from
            // the left during this reload.
            isBackPressed = true;
            loadFileList();
            isBackPressed = false;
        }

    }

    /**
     * Back is handled in order: an open search closes first, then a checkbox mode drops back to
     * plain browsing, and only otherwise does the folder level change.
     */
    @Override
    public void onBackPressed () {
        Logger("on backkey " + selection_type);
        if(selection_type == SELECTION_SEARCH) {

            FloatingActionButton fab = findViewById(R.id.actionSearch);
            fab.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fab_open));

            if (searchView != null && !searchView.isIconified()) {
                searchView.setIconified(true);
            }
            selection_type = SELECTION_NONE;
            isFabOpen = true;

        }
        else
        if (selection_type != SELECTION_PICKER && selection_type >= SELECTION_MULTI) {
            // Leaving MULTI, MOVE or COPY returns to plain browsing. selectedList keeps the
            // captured files, but no paste menu is offered once the mode is NONE.
            selection_type = SELECTION_NONE;
            ListView listView = findViewById(R.id.list);
            EfficientAdapter ea = (EfficientAdapter) listView.getAdapter();
            ea.setCheckboxVisible(selection_type >= SELECTION_MULTI);
            showHideCheckbox();
        } else {
            executeBackEvent();
        }
    }

    /**
     * Picker-mode listing. It reads every audio entry of external storage from MediaStore, ordered
     * by id, and turns each into a row. Unlike folder rows, each row's path holds the full file
     * path, which onItemClick uses to register the ringtone.
     */
    public void getContentCursor(int mimeType) {
        String file_name[] = null;
        String fp[] = null;
        try {
            // DATA gives the file path and DISPLAY_NAME the label shown in the row.
            String[] columns = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns._ID };
            Cursor audioCursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                    null, null, MediaStore.Files.FileColumns._ID);
            Logger("cursor is " + audioCursor);
            if (audioCursor != null && audioCursor.getCount() > 0) {
                Logger("cursor count is " + audioCursor.getCount());
                file_name = new String[audioCursor.getCount()];
                fp = new String[audioCursor.getCount()];
                int i = 0;
                audioCursor.moveToFirst();
                while (!audioCursor.isAfterLast()) {
                    int dataColumnIndex = audioCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    int fileNameIndex = audioCursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                    file_name[i] = audioCursor.getString(fileNameIndex);
                    fp[i] = audioCursor.getString(dataColumnIndex);
                    Logger("file name is " + file_name[i] + ":" + fp[i]);
                    i++;
                    audioCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No cursor, an empty result, or a failed query all leave file_name null and show the "no
        // items" toast, keeping the previous rows.
        if (file_name == null) {
            Toast.makeText(this, R.string.e_no_items, Toast.LENGTH_LONG).show();
        } else {
            fileList = new FileItems[file_name.length];
            for (int i = 0; i < file_name.length; i++) {
                // The display name is used both as the row title and as its file name.
                fileList[i] = new FileItems(file_name[i], file_name[i]);
                File sel = new File(fp[i]);
                fileList[i].setSubtitle2(sel.lastModified());
                fileList[i].path = fp[i];
                if (sel.isDirectory()) {
                    fileList[i].icon = R.drawable.ic_file_folder;
                    String[] sList = null;
                    try {
                        sList = sel.list();
                        Logger("list is " + sList);
                    } catch (Exception e) {
                        Logger("in exc " + e);
                    }
                    if (sList != null) {
                        fileList[i].subtitle1 = sList.length + " file(s)";
                    } else {
                        fileList[i].subtitle1 = getResources().getString(R.string.e_no_access);
                    }
                } else {
                    fileList[i].setSubtitle1(sel.length());
                }
            }
            // Sorted by name like folder listings, so the rows do not stay in MediaStore id order.
            fileList = sort(fileList, 0);
            // A reload of the same view keeps its breadcrumb. A new view adds one for the last
            // crumb.
            if (SettingsActivity.isReloadRequire) {
                SettingsActivity.isReloadRequire = false;
            } else {
                showHierarchy(null);
            }
            updateActionBarItems();
            showList();
        }
    }

    /**
     * Uses the text after the last dot, in lower case. For example "Song.MP3" gives "mp3", which
     * the system map resolves to "audio/mpeg", and "archive.tar.gz" gives "gz". It returns null
     * when the map has no type for the extension.
     */
    public String getMimeType(String fileName) {
        String file_extension = "";
        if (fileName.contains(".")) {
            file_extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            Logger("ext is " + file_extension);
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file_extension.toLowerCase());
        Logger("mime is " + mime);
        return mime;
    }


    /**
     * Every case falls through to the superclass call at the end except settings, which returns
     * true, and the warning returns inside the selection-based actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                Intent settingIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingIntent);
                return true;
            // Same entry into multi-select as a long press, including the ad step count.
            case R.id.action_multiple:
                selection_type = SELECTION_MULTI;
                stepCounter ++;
                ListView listView = findViewById(R.id.list);
                EfficientAdapter ea = (EfficientAdapter) listView.getAdapter();
                ea.setCheckboxVisible(selection_type >= SELECTION_MULTI);
                showHideCheckbox();
                break;
            // Toggles between all and none. If all 5 of 5 rows are selected every flag is cleared,
            // and with 3 of 5 selected all 5 become selected.
            case R.id.action_select_all:
                fetchSelectedItems();
                boolean isAllSelected = false;
                if(selectedIndexes.size() == fileList.length) {
                    isAllSelected = true;
                }
                ListView allList = findViewById(R.id.list);
                EfficientAdapter allEA = (EfficientAdapter) allList.getAdapter();


                // Changes the model first so rows drawn later pick up the new state. The loop
                // below updates only the rows already on screen.
                for (int i = 0; i < allEA.getCount(); i++) {
                    fileList[i].isSelected = !isAllSelected;
                }

                for (int i = 0; i < allList.getChildCount(); i++) {
                    Logger("select all i is " + i);
                    RelativeLayout row = (RelativeLayout) allList.getChildAt(i);
                    Logger("select all row " + row);
                    // The checkbox is the fifth child of each row layout. showHideCheckbox and
                    // onItemClick rely on the same position.
                    if(row != null && row.getChildAt(4) != null) {
                        CheckBox checkbox = (CheckBox) row.getChildAt(4);
                        Logger("select all checkbox is " + checkbox);
                        if (checkbox != null) {
                            checkbox.setChecked(fileList[i].isSelected);
                        }
                    }
                }

                allList.postInvalidate();
                break;
            case R.id.action_cancel:
                onBackPressed();
                break;
            // The action-bar up arrow moves up one folder, or hints at exit at the top, the same
            // as a back press in plain browsing.
            case android.R.id.home:
                executeBackEvent();
                break;
            case R.id.action_new:
                AlertDialog.Builder newAlert = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                // The dialog has a name field and a two-entry choice list. Position 0 creates a
                // folder and any other position creates a file.
                final View v = inflater.inflate(R.layout.newdialoglayout, null);
                newAlert.setTitle(getResources().getString(R.string.t_new));
                newAlert.setView(v);
                final AlertDialog ad = newAlert.show();
                ListView lv = v.findViewById(R.id.newchoice);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        Logger("position " + position);
                        EditText et = v.findViewById(R.id.newname);

                        // The dialog stays open when creation fails, so the user can correct the
                        // name.
                        if (createNew(et.getText().toString(), position == 0)) {
                            ad.cancel();
                            // Status 2 closes any spinner, marks the reload as a redraw of the
                            // same folder and lists it again with the new entry.
                            updateUI("", 2);
                        }

                    }
                });
                break;
            case R.id.action_about:
                String aboutText = "<b>" + getResources().getString(R.string.action_about) + "</b><br><br>" +
                        getResources().getString(R.string.app_name) + "<br>" +
                                        "<br>Version 1.1.1<br><br>" +
                                        "<a href=\"mailto:contact@files.example\">Email Support</a><br>";
                AlertDialog.Builder aboutAlert = new AlertDialog.Builder(this);
                aboutAlert.setMessage(Html.fromHtml(aboutText));
                AlertDialog aboutd = aboutAlert.create();
                aboutd.show();
                // Make the textview clickable. Must be called after show()
                TextView messageView = aboutd.findViewById(android.R.id.message);
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                messageView.setGravity(Gravity.CENTER);
                break;
            // Opens the store page for this app. When no store app handles the market URI, the web
            // page for the same package opens instead.
            case R.id.action_rate:
                Uri uri = Uri.parse("market://details?id=" + MainActivity.this.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName())));
                }
                break;
            // Shares a plain-text recommendation through the system chooser.
            case R.id.action_friend:
                String referText = "Most simple and easy file manager for android " +
                        "Easy Files : "+
                        "http://play.google.com/store/apps/details?id=" +
                        getPackageName();
                Intent referIntent = new Intent(Intent.ACTION_SEND);
                referIntent.setType("text/plain");
                referIntent.putExtra(Intent.EXTRA_TEXT, referText);
                startActivity(Intent.createChooser(referIntent, getResources().getString(R.string.m_refer)));
                break;
            // Starts moving the captured files into the current folder on a background thread. The
            // worker reports through updateAppUI, which closes the spinner and reloads.
            case R.id.action_movehere:
                showProgressBar(true);
                WorkerThread mwt = new WorkerThread(WorkerThread.TYPE_MOVE, this);
                mwt.moveFiles(selectedList, path);
                Thread mt = new Thread(mwt);
                mt.start();
                break;
            case R.id.action_copyhere:
                Logger("copy here file " + selectedList[0].getPath() + ":" + path.getAbsolutePath());
                // Refuses when the destination is a selected folder itself or a folder inside it,
                // for example copying "/sdcard/A" while inside "/sdcard/A" or "/sdcard/A/B".
                boolean intoItself = false;
                for (File selected : selectedList) {
                    intoItself |= (path.getAbsolutePath() + "/").startsWith(selected.getPath() + "/");
                }
                // Copying a folder into itself is refused before any work starts, and the mode
                // stays COPY so another destination can be picked.
                if(intoItself) {
                    Toast.makeText(this, R.string.e_copy_self, Toast.LENGTH_SHORT).show();
                } else {
                    showProgressBar(true);
                    WorkerThread cwt = new WorkerThread(WorkerThread.TYPE_COPY, this);
                    cwt.copyFiles(selectedList, path.getAbsolutePath());
                    Thread ct = new Thread(cwt);
                    ct.start();
                }
                break;
            // Captures the checked rows as files built from each row's folder path and name, then
            // switches to COPY mode. The user then browses to a destination and picks the
            // copy-here action.
            case R.id.action_copy:
                fetchSelectedItems();
                if(selectedIndexes.size() == 0) {
                    Toast.makeText(this, R.string.w_copy_none, Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }

                // Files are captured now because fileList is replaced by every folder load during
                // browsing.
                selectedList = new File[selectedIndexes.size()];
                for (int i = 0; i < selectedIndexes.size(); i++) {
                    selectedList[i] = new File(fileList[selectedIndexes.get(i)].path, fileList[selectedIndexes.get(i)].file);
                }
                // showHideCheckbox then clears the row selections, because only MULTI keeps them,
                // and rebuilds the menu for the paste action.
                selection_type = SELECTION_COPY;
                ListView copyListView = findViewById(R.id.list);
                EfficientAdapter copyAdapter = (EfficientAdapter) copyListView.getAdapter();
                copyAdapter.setCheckboxVisible(selection_type >= SELECTION_MULTI);
                showHideCheckbox();
                break;
            case R.id.action_move:
                fetchSelectedItems();
                if(selectedIndexes.size() == 0) {
                    Toast.makeText(this, R.string.w_move_none, Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }
                selectedList = new File[selectedIndexes.size()];
                for (int i = 0; i < selectedIndexes.size(); i++) {
                    selectedList[i] = new File(fileList[selectedIndexes.get(i)].path, fileList[selectedIndexes.get(i)].file);
                }
                selection_type = SELECTION_MOVE;
                ListView moveListView = findViewById(R.id.list);
                EfficientAdapter moveAdapter = (EfficientAdapter) moveListView.getAdapter();
                moveAdapter.setCheckboxVisible(selection_type >= SELECTION_MULTI);
                showHideCheckbox();
                break;
            // Asks for confirmation with one line per checked row, giving its name and its
            // subtitle1, the item count or size. Deletion starts on a worker thread only after OK.
            case R.id.action_delete:
                fetchSelectedItems();
                if(selectedIndexes.size() == 0) {
                    Toast.makeText(this, R.string.w_delete_none, Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }

                String msg = getResources().getString(R.string.m_delete) + " \n";
                final File[] toDeleteList = new File[selectedIndexes.size()];
                for (int i = 0; i < selectedIndexes.size(); i++) {
                    msg += "\n" + fileList[selectedIndexes.get(i)].file + " : " + fileList[selectedIndexes.get(i)].subtitle1;
                    // The files are built now, so the confirmation deletes exactly the rows listed
                    // in the message.
                    toDeleteList[i] = new File(path.getAbsolutePath(), fileList[selectedIndexes.get(i)].file);
                }
                AlertDialog.Builder deleteAlert = new AlertDialog.Builder(this);
                deleteAlert.setTitle(R.string.action_delete);
                deleteAlert.setMessage(msg);
                deleteAlert.setPositiveButton(R.string.l_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showProgressBar(true);
                        WorkerThread wt = new WorkerThread(WorkerThread.TYPE_DELETE, MainActivity.this);
                        wt.deleteFiles(toDeleteList);
                        Thread t = new Thread(wt);
                        t.start();

                    }
                });
                // Cancel only closes the dialog, leaving the selection as it was.
                deleteAlert.setNegativeButton(R.string.l_cancel, null);
                deleteAlert.show();
                break;
            case R.id.action_rename:
                fetchSelectedItems();
                if(selectedIndexes.size() == 0) {
                    Toast.makeText(this, R.string.w_rename_none, Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                } else if (selectedIndexes.size() > 1) {
                    Toast.makeText(this, R.string.w_rename_many, Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }
                // Exactly one row must be checked. The dialog starts with its current name, and OK
                // passes the old name, the new name and the current folder to a rename worker.
                AlertDialog.Builder renameAlert = new AlertDialog.Builder(this);
                renameAlert.setTitle(R.string.action_rename);
                renameAlert.setMessage(R.string.m_rename);
                final EditText newInput = new EditText(this);
                newInput.setText(fileList[selectedIndexes.get(0)].file);
                renameAlert.setView(newInput);
                renameAlert.setPositiveButton(R.string.l_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = newInput.getText().toString();
                        showProgressBar(true);
                        WorkerThread wt = new WorkerThread(WorkerThread.TYPE_RENAME, MainActivity.this);
                        // selectedIndexes is read again when OK is tapped, so it must not change
                        // while the dialog is open.
                        wt.renameFile(fileList[selectedIndexes.get(0)].file, value, path.getAbsolutePath());
                        Thread t = new Thread(wt);
                        t.start();
                    }
                });
                renameAlert.show();
                break;
            case R.id.action_share:
                fetchSelectedItems();
                if(selectedIndexes.size() == 0) {
                    Toast.makeText(this, R.string.w_share_none, Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < selectedIndexes.size(); i++) {
                    Uri sharedUri = null;
                    File sFile = new File(path.getAbsolutePath(), fileList[selectedIndexes.get(i)].file);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        sharedUri = FileProvider.getUriForFile(this, "com.ds.shinefilemanager.provider", sFile);
                    } else {
                        sharedUri = Uri.fromFile(sFile);
                    }

                    uris.add(sharedUri);
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
                String mime = getMimeType(fileList[selectedIndexes.get(0)].file);
                if (mime == null) {
                    shareIntent.setType("*/*");
                } else {
                    shareIntent.setType(mime);
                }
                startActivity(Intent.createChooser(shareIntent, "Share"));
                break;
            // Shows properties for exactly one checked row. Size and date are the row's already
            // formatted subtitles, while access rights and volume space are read from the file
            // now.
            case R.id.action_info:
                fetchSelectedItems();
                if(selectedIndexes.size() == 0) {
                    Toast.makeText(this, R.string.w_info_none, Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                } else if (selectedIndexes.size() > 1) {
                    Toast.makeText(this, R.string.w_info_many, Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }

                File infoFile = new File(path.getAbsolutePath(), fileList[selectedIndexes.get(0)].file);

                AlertDialog.Builder infoAlert = new AlertDialog.Builder(this);
                infoAlert.setTitle(R.string.l_properties);
                infoAlert.setPositiveButton(R.string.l_ok, null);
                // Folders are labelled "Directory". Files show their MIME type, which can be null
                // for unknown extensions.
                String s = infoFile.isDirectory() ? "Directory" : getMimeType(infoFile.getName());

                infoAlert.setMessage(Html.fromHtml("<br>Name:<b> " + fileList[selectedIndexes.get(0)].file +
                        "<br><br></b>Path:<b> " + path.getAbsolutePath() +
                        "<br><br></b>File-Type:<b> " + s +
                        "<br><br></b>Size:<b> " + fileList[selectedIndexes.get(0)].subtitle1 +
                        "<br></b>Write Access:<b> " + infoFile.canWrite() +
                        "<br></b>Read Access:<b> " + infoFile.canRead() +
                        "<br></b>Modified Date:<b> " + fileList[selectedIndexes.get(0)].subtitle2 +
                        "<br><br></b>Total Space:<b> " + fileList[selectedIndexes.get(0)].getUnits(infoFile.getTotalSpace()) +
                        "<br></b>Free Space:<b> " + fileList[selectedIndexes.get(0)].getUnits(infoFile.getUsableSpace()) + "</b><br>"));

                infoAlert.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Label for a volume row. Index 0 uses the first label string, and any other index uses the
     * second string followed by the index, so index 2 reads as that label with "2" after it.
     */
    public String getLable(int index) {
        return (index == 0) ? getResources().getString(R.string.lable_root1) : getResources().getString(R.string.lable_root2) + index;
    }

    /**
     * Central listing routine. Picker mode reads MediaStore instead. Otherwise it lists path, or
     * the volumes at the top when several roots exist, builds one row per entry, sorts folder
     * listings, starts a BackgroundWorker on the paths, updates the breadcrumb and the menu, and
     * shows the list.
     */
    private void loadFileList() {
        if (selection_type == SELECTION_PICKER) {
            getContentCursor(0);
        } else {
            Logger("path is " + path + ":" + chosenFile);
            if (path.exists()) {
                // Hidden entries are left out unless the hidden-file setting is on. Folder item
                // counts use the same filter.
                FilenameFilter filter = new FilenameFilter() {

                    public boolean accept(File dir, String filename) {
                        File sel = new File(dir, filename);
                        return SettingsActivity.isShowHidden || !sel.isHidden();
                    }
                };
                String[] fList = null;
                Logger("later path is " + path.getAbsolutePath() + ":" + rootList.length);
                // Folder contents are listed below the top level or when only one root exists.
                // Otherwise the top shows one row per root.
                if(selection_type == SELECTION_PICKER || !firstLvl || rootList.length <= 1) {
                    fList = path.list(filter);
                } else if (firstLvl && rootList.length > 1){
                    // Volume rows are named by the last segment of each root, for example
                    // "/storage/card" gives "card", and they keep rootList's order.
                    fList = new String[rootList.length];
                    for(int i=fList.length-1;i>=0;i--) {
                        fList[i] = rootList[i].substring(rootList[i].lastIndexOf('/') + 1);
                    }
                }
                // A null list means the folder could not be read. It shows a toast and undoes the
                // level that onItemClick pushed for it, and the return skips showList, so the
                // previous rows stay on screen.
                if (fList == null) {
                    Toast.makeText(this, R.string.e_no_items, Toast.LENGTH_LONG).show();
                    Logger("removing 2 ");
                    // The breadcrumb view for this folder was not added yet, because showHierarchy
                    // comes later, so popping only crumbs, indexing and path keeps all of them
                    // matching the bar.
                    if(crumbs.size() > 1) {
                        String s = crumbs.remove(crumbs.size() - 1);
                        lastIndex = indexing.remove(indexing.size() - 1);
                        path = new File(path.toString().substring(0, path.toString().lastIndexOf(s)));
                        Logger("new path is " + path);
                        if (crumbs.size() == 1) {
                            firstLvl = true;
                        }
                    }
                    return;
                }
                // Both arrays are sized from the listing, so an empty folder gives zero rows and
                // no background worker.
                fileList = new FileItems[fList.length];
                filePathList = new String[fList.length];
                for (int i = 0; i < fList.length; i++) {
                    fileList[i] = new FileItems(fList[i], fList[i]);
                    File sel = null;
                    // Same choice as for the listing above: a child of path, or the volume root
                    // itself for a top-level volume row.
                    if(selection_type == SELECTION_PICKER || !firstLvl || rootList.length <= 1) {
                        sel = new File(path, fList[i]);
                    }  else if (firstLvl && rootList.length > 1){
                        sel = new File(rootList[i]);
                        // Volume rows also carry a label such as the one getLable gives for their
                        // position.
                        fileList[i].lable = getLable(i);
                    }

                    filePathList[i] = sel.getPath();
                    fileList[i].setSubtitle2(sel.lastModified());
                    // Rows keep their containing folder. The copy and move actions join it with
                    // the row's name to rebuild the full file.
                    fileList[i].path = path.getAbsolutePath();
                    Logger("isDirectory " + sel.isDirectory());
                    if (sel.isDirectory()) {
                        fileList[i].icon = R.drawable.ic_file_folder;
                        String[] sList = null;
                        try {
                            sList = sel.list(filter);
                            Logger("list is " + sList);
                        } catch (Exception e) {
                            Logger("in exc " + e);
                        }

                        if (sList != null) {
                            // Folder rows show their filtered item count, for example "12
                            // file(s)". Folders that cannot be read show the no-access string.
                            fileList[i].subtitle1 = sList.length + " file(s)";
                        } else {
                            fileList[i].subtitle1 = getResources().getString(R.string.e_no_access);
                        }
                    } else {
                        fileList[i].setSubtitle1(sel.length());
                    }
                }
                // sort() reorders the array it is given in place, through Arrays.asList, and
                // returns an array in that same order. Volume rows keep rootList's order, by which
                // onItemClick opens them.
                if (!firstLvl || rootList.length <= 1) {
                    fileList = sort(fileList, 0);
                }
                // Cleared before the new worker starts, so nothing from the previous folder is
                // found in it.
                imageIdMap = null;
                if (filePathList.length > 0) {
                    // The worker is only started when there is at least one entry to process.
                    BackgroundWorker bw = new BackgroundWorker(this, filePathList);
                    bw.execute();
                }
                // A flagged reload redraws the same folder, whose breadcrumb is already in the
                // bar. The flag is cleared here so the next navigation adds its crumb again.
                if (SettingsActivity.isReloadRequire) {
                    SettingsActivity.isReloadRequire = false;
                } else {
                    showHierarchy(null);
                }
                updateActionBarItems();
            } else {
                Logger("path does not exist");
            }
            // Also runs when path no longer exists, in which case the previous fileList is shown
            // again.
            showList();
        }
    }

    /**
     * Clears every row's selection flag in the model, without touching checkbox views.
     */
    public void removeFileSelection() {
        for (int i = 0; i < fileList.length; i++) {
            fileList[i].isSelected = false;
        }
    }

    /**
     * Syncs the on-screen rows and the menu with selection_type. Row checkboxes are shown only in
     * MULTI, and any other mode clears every selection flag. In NONE and SEARCH the visible
     * checkboxes are also unticked.
     */
    public void showHideCheckbox() {
        Logger("stepCounter  " + stepCounter);
        // Each fourth step loads an interstitial, and the counter is then raised so the same value
        // cannot trigger twice.
        if (stepCounter % 4 == 0) {
            stepCounter ++;
            Logger("loading ad " + cam);
            if(cam != null)
                cam.loadInterstitialAd();
        }
        updateActionBarItems();
        // INVISIBLE rather than GONE keeps the row layout the same width whether or not the
        // checkbox shows.
        int visibility = View.INVISIBLE;
        if (selection_type == SELECTION_MULTI) {
            visibility = View.VISIBLE;
        } else {
            // Leaving multi-select drops all flags, so a later fetchSelectedItems starts empty.
            removeFileSelection();
        }

        ListView lv = findViewById(R.id.list);
        Logger("list child count " + lv.getChildCount());
        for (int i = 0; i < lv.getChildCount(); i++) {
            RelativeLayout row = (RelativeLayout) lv.getChildAt(i);
            // Only the rows currently drawn are updated. Rows scrolled in later take their state
            // from the adapter.
            CheckBox checkbox = (CheckBox) row.getChildAt(4);
            Logger("Setting checkbox " + i + ":" + checkbox.getVisibility());
            if (checkbox != null) {
                checkbox.setVisibility(visibility);
                // Other modes keep the tick state as it is.
                if(selection_type == SELECTION_NONE || selection_type == SELECTION_SEARCH) {
                    checkbox.setChecked(false);
                }
            }
        }
        lv.postInvalidate();
    }

    /**
     * Rebuilds selectedIndexes from the isSelected flags in ascending order. The actions must call
     * it first because the flags change with every tap.
     */
    public void fetchSelectedItems() {
        selectedIndexes = new ArrayList<Integer>();
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isSelected) {
                Logger("selected " + i);
                selectedIndexes.add(i);
            }
        }
        Logger("total selected " + selectedIndexes.size());
    }

    /**
     * Handles a row tap by mode. In MULTI it only toggles the row. In SEARCH it first returns to
     * plain browsing and then treats the tap as a normal one. Otherwise a folder is opened a level
     * deeper, a picker row becomes the ringtone, and any other file is handed to a viewer.
     */
    public void onItemClick(int which, View v) {
        // The flag in fileList and the row's checkbox are kept in step, so the selection shows
        // without rebuilding the list.
        if (selection_type == SELECTION_MULTI) {
            fileList[which].isSelected = !fileList[which].isSelected;
            RelativeLayout row = (RelativeLayout) v;
            CheckBox checkbox = (CheckBox) row.getChildAt(4);
            if (checkbox != null) {
                checkbox.setChecked(fileList[which].isSelected);
            }
            ListView lv = findViewById(R.id.list);
            lv.postInvalidate();
            return;
        } else if (selection_type == SELECTION_SEARCH) {
            FloatingActionButton fab = findViewById(R.id.actionSearch);
            fab.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fab_open));

            selection_type = SELECTION_NONE;
            isFabOpen = true;
            updateActionBarItems();
        }
        Logger("value of filelist " + fileList);
        // Captured before path changes, so it names the tapped row.
        chosenFile = fileList[which].file;
        // At the top with several roots, a row is a volume. path becomes the volume's parent
        // folder, so joining it with the row name gives the volume root. For example,
        // "/storage/card" gives path "/storage" and sel "/storage/card".
        if(firstLvl && rootList.length > 1) {
            path = new File(rootList[which].substring(0, rootList[which].lastIndexOf('/') + 1));
        }
        File sel = new File(path + "/" + chosenFile);
        // Opening a folder pushes its name and row position, which back navigation later pops to
        // rebuild path and restore the scroll position.
        if (sel.isDirectory()) {
            firstLvl = false;
            crumbs.add(chosenFile);
            indexing.add(which);
            path = new File(sel + "");
            loadFileList();
        } else if (selection_type == SELECTION_PICKER && checkSystemWritePermission()) {
            Logger("selected file " + fileList[which].path + ":" + chosenFile);

            // In picker mode the row's path is the full audio file path from MediaStore.
            File k = new File(fileList[which].path);

            Logger("new file " + k.getAbsolutePath());

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, k.getName());
            values.put(MediaStore.MediaColumns.SIZE, k.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            // Finds the MediaStore audio table for the volume holding the file.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
            // Removes any existing entry for the same path first, so the insert below does not
            // leave two rows for one file.
            getApplicationContext().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] {k.getAbsolutePath()});
            Uri newUri = getApplicationContext().getContentResolver().insert(uri, values);
            // Makes the newly inserted entry the phone's default ringtone. The picker then closes.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
            finish();
        } else {
            // Without a known MIME type the intent carries no data, and the resulting failure ends
            // in one of the toasts below.
            String mime = getMimeType(chosenFile);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (mime != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri fileUri = FileProvider.getUriForFile(this, "com.ds.shinefilemanager.provider", sel);
                    intent.setDataAndType(fileUri, mime);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    intent.setDataAndType(Uri.fromFile(sel), mime);
                }
            }
            // No installed viewer gives a specific message. Any other failure shows its text.
            try {
                startActivityForResult(intent, 10);
            } catch (ActivityNotFoundException ex) {
                Logger("Exc in opening file " + ex);
                Toast.makeText(this, R.string.e_open_file, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Logger("Exc in opening file " + e);
                Toast.makeText(this, getResources().getString(R.string.e_error) + e, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adapter entry point, which passes the position and row view to the handler above.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger("items clicked" + position + ":" + view);
        onItemClick(position, view);
    }

    /**
     * Breadcrumb tap. The tag gives the crumb's index, and every deeper level is popped before the
     * folder reloads. Tapping the last crumb does nothing.
     */
    public void onClick(View v) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // The tag was set by showHierarchy and matches the crumb's index in crumbs.
            int index = (Integer) tv.getTag();
            if (crumbs.size() - 1 != index) {
                Logger("view clicked" + crumbs.size() + ":" + index);
                LinearLayout ll = findViewById(R.id.infobar);
                // Pops every level above the tapped crumb. With crumbs = [Home, A, B, C] and a tap
                // on tag 1, i runs 2 then 1, which removes C and then B. Only C's view is removed
                // here, because loadFileList with isBackPressed set removes B's view through
                // showHierarchy.
                for (int i = crumbs.size() - index - 1; i > 0; i--) {
                    Logger("remove crumbs " + crumbs.size() + ":" + indexing.size());
                    String s = crumbs.remove(crumbs.size() - 1);
                    lastIndex = indexing.remove(indexing.size() - 1);
                    Logger("removed crumb is " + s + ":" + path.toString() + ":" + path.toString().lastIndexOf(s));
                    path = new File(path.toString().substring(0, path.toString().lastIndexOf(s)));
                    if (i > 1) {
                        ll.removeViewAt(ll.getChildCount() - 1);
                    }
                    Logger("new path " + s + ":" + path + ":" + i);
                }
                // Returning to "Home" means the top level, where several roots are listed as
                // volumes.
                if (crumbs.size() == 1) {
                    firstLvl = true;
                }
                // The reload runs as a back move, so showHierarchy removes the one view the loop
                // left and the list slides in from the left.
                isBackPressed = true;
                loadFileList();
                isBackPressed = false;
            }
        }
    }

    /**
     * Rebuilds navigation from a full folder path. It clears the bar and both stacks, leaves any
     * selection mode, builds one crumb per path segment below the primary storage folder and lists
     * that folder.
     */
    public void openFolder(String folderPath) {
        Logger("calling openfolder " + folderPath);
        LinearLayout ll = findViewById(R.id.infobar);
        ll.removeAllViews();
        indexing = new ArrayList<Integer>();
        crumbs = new ArrayList<String>();
        // Reset so the replace below strips the primary storage prefix from the requested path.
        path = new File(Environment.getExternalStorageDirectory() + "");
        selection_type = SELECTION_NONE;
        // For example "/storage/emulated/0/Music/Rock" becomes "/Music/Rock", which splits into
        // "", "Music" and "Rock". The crumbs are then Home, Music and Rock, and the views for Home
        // and Music are drawn here.
        String tPath = folderPath.replace(path.getPath(), "");
        String[] splitted = tPath.split("/");
        Logger("paths are " + path.getPath() + ":" + tPath + ":" + splitted.length);
        // Listing starts from the requested folder itself.
        path = new File(folderPath);
        crumbs.add("Home");
        // Home gets an index entry too, so indexing has as many entries as crumbs on this path.
        indexing.add(0);
        // At the storage root itself, Home is the last crumb, which loadFileList adds.
        if (splitted.length > 1) {
            showHierarchy(crumbs.get(0));
        }
        // Index 0 of the split is the empty text before the leading slash. The last segment gets
        // no view here because loadFileList adds it through showHierarchy(null).
        for (int i = 1; i < splitted.length; i++) {
            crumbs.add(splitted[i]);
            indexing.add(0);
            if(i != splitted.length - 1) {
                showHierarchy(splitted[i]);
            }
        }
        // Any segment below Home means a folder level rather than the top.
        if (crumbs.size() > 1) {
            firstLvl = false;
        } else {
            firstLvl = true;
        }
        // Lets the first showList after this jump attach the list listeners, as on a first
        // listing.
        isFirst = true;
        loadFileList();
        isFirst = false;
    }

}
