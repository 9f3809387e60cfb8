package com.ds.shinefilemanager;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import host.Start;

import static org.robolectric.Shadows.shadowOf;

/** The tests' device: its storage, the app started from the launcher, and what the screen shows. */
final class Device {
    /**
     * One storage folder for every test, emptied each time: FileProvider keeps the storage root
     * that it first saw, as it can on a device, whose storage does not move.
     */
    static File storage(String... files) throws IOException {
        File root = new File("target/storage").getAbsoluteFile();
        if (root.exists()) {
            try (Stream<java.nio.file.Path> walk = Files.walk(root.toPath())) {
                walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        for (String name : files) {
            write(new File(root, name), name.endsWith("/") ? -1 : name.length());
        }
        root.mkdirs();
        Start.setUpDevice(root);
        return root;
    }

    /** A folder where size is negative, else a file of that many bytes. */
    static void write(File file, int size) throws IOException {
        if (size < 0) {
            file.mkdirs();
        } else {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[size]);
        }
    }

    static ActivityController<MainActivity> launch(boolean allow) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Start.answerPermissionPrompt(controller.get(), allow);
        return controller;
    }

    static MainActivity start(boolean allow) {
        return launch(allow).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    static FileItems[] rows(MainActivity activity) {
        return ((EfficientAdapter) list(activity).getAdapter()).itemList;
    }

    /** The rows' names but Robolectric's stand-in for Android/data/<package>/cache. */
    static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<String>();
        for (FileItems item : rows(activity)) {
            if (!item.file.endsWith("-cache")) {
                names.add(item.file);
            }
        }
        return names;
    }

    static FileItems row(MainActivity activity, String name) {
        return rows(activity)[position(activity, name)];
    }

    static int position(MainActivity activity, String name) {
        FileItems[] rows = rows(activity);
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].file.equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the row on screen, as a finger does, or where it is scrolled off, a row made for it. */
    static void tap(MainActivity activity, String name) {
        int position = position(activity, name);
        ListView list = list(activity);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(position, null, list);
        }
        list.performItemClick(row, position, position);
        idle();
    }

    static List<String> crumbs(MainActivity activity) {
        ViewGroup infobar = (ViewGroup) activity.findViewById(R.id.infobar);
        List<String> crumbs = new ArrayList<String>();
        for (int i = 0; i < infobar.getChildCount(); i++) {
            crumbs.add(((TextView) infobar.getChildAt(i)).getText().toString());
        }
        return crumbs;
    }

    static void tapCrumb(MainActivity activity, int index) {
        activity.findViewById(R.id.infobar).findViewWithTag(index).performClick();
        idle();
    }
}
