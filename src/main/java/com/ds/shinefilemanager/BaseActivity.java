package com.ds.shinefilemanager;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. They set a Toolbar as their support action bar, so this is an
 * AppCompatActivity.
 */
public class BaseActivity extends AppCompatActivity {
}
