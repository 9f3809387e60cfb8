/*
 * Logs info messages under one fixed tag, and only when the IS_DEBUG constant is true.
 */
package com.ds.shinefilemanager;

import android.util.Log;

public class Constants {
	
	   private static final boolean IS_DEBUG = false;
	   private static String TAG =  "DSEFM" ;


	   public static void Logger(String msg) {

	        if (IS_DEBUG){
	            Log.i(TAG, msg);
	        }

	    }

}
