/*
 * Search screen that lists media-store files whose stored path contains the typed text. onCreate
 * takes the initial term from the SEARCH_TERM intent extra, and onCreateOptionsMenu places it in
 * the toolbar SearchView. Every text change reruns searchFiles, which queries the store and
 * rebuilds the list. Tapping a result, or choosing open from its context menu, hands the path to
 * openFile, while the open-folder entry passes the parent directory instead. Folders are opened
 * through MainActivity.sContext and this screen finishes; files are sent to a viewing app with
 * their MIME type.
 */
package com.ds.shinefilemanager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends BaseActivity implements SearchView.OnQueryTextListener {
    private ListView lv;
    /**
     * resultList holds display names and pathList holds full paths. Both are index-aligned with
     * the list rows, so click and context-menu positions map straight back to a path.
     */
    private String resultList[];
    private String pathList[];
    private String searchTerm="";
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        Constants.Logger("activity create ");

        Toolbar toolbar = findViewById(R.id.stoolbar);
        /**
         * Set the Toolbar as the ActionBar for your Activity
         */
        setSupportActionBar(toolbar);

        setTitle("Search");

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);

        Bundle bundle=getIntent().getExtras();
        // Kept until the menu exists, since the SearchView is only created in onCreateOptionsMenu.
        searchTerm= bundle.getString("SEARCH_TERM");

    }

    @Override
    protected void onStart() {
        super.onStart();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Constants.Logger("Menu create ");

        getMenuInflater().inflate(R.menu.searchselection, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The listener is attached before setQuery, so the preset term goes through
        // onQueryTextChange and fills the list.
        searchView.setOnQueryTextListener(this);
        searchView.setIconified(false);
        // false places the term in the field without submitting it.
        searchView.setQuery(searchTerm,false);

        return true;

    }


    public String getMimeType(String url) {
        Constants.Logger("getting mime " + url);

        String file_extension = "";

        // The extension is the text after the last dot, lower-cased before lookup: "Photo.JPG"
        // gives "jpg" and then "image/jpeg". A name without a dot looks up an empty extension.
        if (url.contains(".")) {
            file_extension = url.substring(url.lastIndexOf(".") + 1);
            Constants.Logger("ext is " + file_extension);


        }
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String mime = myMime.getMimeTypeFromExtension(file_extension.toLowerCase());
        Constants.Logger("mime is " + mime);

        return mime;

    }

    private void openFile(String path) {

        File file = new File(path);

        // Directories go to MainActivity.sContext.openFolder, and this screen then finishes.
        if (file.isDirectory()) {
            MainActivity.sContext.openFolder(path);
            finish();
        } else {
            String mime = getMimeType(file.getName());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // With no MIME type, the intent carries no data or type at all.
            if (mime != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Android N on, a content URI from the app's FileProvider is used, and
                    // read and write access is granted to the receiving app; earlier versions use
                    // a plain file URI.
                    Uri intentUri = FileProvider.getUriForFile(this, "com.ds.shinefilemanager.provider", file);
                    intent.setDataAndType(intentUri, mime);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    intent.setDataAndType(Uri.fromFile(file), mime);
                }


            }

            // If no app can handle the intent, ActivityNotFoundException shows the open-file
            // error. Any other failure shows the generic error with the exception text.
            try {
                startActivityForResult(intent, 10);
            } catch (ActivityNotFoundException exc) {

                Constants.Logger("Exc in opening file " + exc);
                Toast.makeText(this, getResources().getString(R.string.e_open_file), Toast.LENGTH_SHORT).show();
            } catch (Exception exc) {

                Constants.Logger("Exc in opening file " + exc);
                Toast.makeText(this, getResources().getString(R.string.e_error)+ exc, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        searchFiles(newText);
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.resultmenu, menu);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            switch (item.getItemId()) {

                case R.id.open:
                    Constants.Logger("Open Item clicked " + info.position);
                    openFile(pathList[info.position]);
                    break;

                case R.id.openfolder:
                    Constants.Logger("Open Folder Item clicked " + info.position);
                    // Cuts at the last slash to get the parent folder: "/sdcard/DCIM/a.jpg"
                    // becomes "/sdcard/DCIM", which openFile opens as a folder when it is a
                    // directory.
                    String folderPath=pathList[info.position].substring(0,pathList[info.position].lastIndexOf("/"));
                    openFile(folderPath);
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

        return true;
    }

    public void searchFiles(String searchTerm) {
        Uri searchUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchUri = MediaStore.Files.getContentUri("external");
        } else {
            searchUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }


        // Matches any path containing the term. An empty term gives "%%", which matches every
        // path, and a % or _ typed by the user keeps its wildcard meaning.
        String selection = MediaStore.Files.FileColumns.DATA + " LIKE ?";
        String[] selectArgs =
                {"%" + searchTerm + "%"};
        String[] proj = { MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.TITLE};

        Cursor cursor = getContentResolver().query(searchUri, proj, selection, selectArgs, null);
        // Rows are read from the first one until past the last, filling both arrays at the same
        // index. Each result name is the text after the last slash.
        cursor.moveToFirst();
        Constants.Logger("size is " + cursor.getCount());

        resultList = new String[cursor.getCount()];
        pathList = new String[cursor.getCount()];
        int i = 0, path_index=cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        while (!cursor.isAfterLast()){
            pathList[i]=cursor.getString(path_index);
            resultList[i]=pathList[i].substring(pathList[i].lastIndexOf("/")+1);
            cursor.moveToNext();
            i++;
        }
        cursor.close();

        // The list is looked up, registered for context menus and given its click listener only on
        // the first search; later searches just replace its adapter.
        if (lv == null) {
            lv = findViewById(R.id.slist);
            registerForContextMenu(lv);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Constants.Logger("Item clicked " + position + ":" + id);
                    openFile(pathList[position]);
                }
            });
        }

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map;
        for (int k = 0; k < resultList.length; k++) {
            map = new HashMap<String, String>(2);
            map.put("title", resultList[k]);
            map.put("path", pathList[k]);
            list.add(map);
        }

        // Each row shows the file name in text1 and the full path in text2, using the built-in
        // two-line layout.
        SimpleAdapter adapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_2, new String[]{"title", "path"}, new int[]{android.R.id.text1, android.R.id.text2});
        lv.setAdapter(adapter);
    }

}
