/*
 * Holds one file-list row: name, parent path, optional label, two subtitle strings, an icon
 * resource and a selection flag. The setters turn a byte count and a timestamp into the subtitle
 * text.
 */
package com.ds.shinefilemanager;

import android.text.format.DateFormat;

import java.io.Serializable;

public class FileItems implements Serializable {

	public String file;
	public String path;
	public String subtitle1;
	public String subtitle2;
	public String lable;
	public int icon;
	public boolean isSelected;


	public FileItems(String _file, String _subtitle1) {
		file = _file;
		subtitle1 = _subtitle1;
		icon=R.drawable.ic_file;
	}



	public String getUnits(long bytes){

		int unit = 1024;
		String returnString;

		if (bytes < unit) {
			returnString = bytes + " B";
		} else {
			// exp picks the power of 1024: 1536 bytes gives exp 1, prefix 'K', and "1.5 KB".
			int exp = (int) (Math.log(bytes) / Math.log(unit));
			String pre = ("" + "KMGTPE".charAt(exp-1));

			returnString = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);

		}
		return returnString;
	}

	public void setSubtitle1(long value) {
		subtitle1 = getUnits(value);
	}

	public void setSubtitle2(long value) {
		subtitle2 = DateFormat.format("yyyy-MMM-dd hh:mm", value).toString();
	}



	@Override
	public String toString() {
		return file;
	}

}
