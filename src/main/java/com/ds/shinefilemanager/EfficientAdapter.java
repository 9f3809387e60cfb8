/*
 * Adapter for the file list. Each row shows a FileItems entry's label or name, its two subtitles,
 * an icon, and a checkbox whose visibility is shared by all rows. When MainActivity.imageIdMap
 * holds the row's full path (path + "/" + file), getView starts an ImageDownloaderTask. That task
 * fetches the media-store thumbnail off the UI thread, trying the shared cache MainActivity.ch
 * first, and puts it into the row's icon view. The context must be a MainActivity, because the
 * task asks it for the MIME type.
 */
package com.ds.shinefilemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public final class EfficientAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public FileItems []itemList = null;
	/**
	 * One value for every row; setCheckboxVisible changes it, and rows pick it up when they are
	 * next built.
	 */
	public int checkboxVisibility = View.INVISIBLE;
	private Context context;


	public EfficientAdapter(Context context, FileItems[] itemList) {
		this.itemList = itemList;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setCheckboxVisible(boolean isVisible){
		Constants.Logger("value is "+isVisible);
		if(isVisible)
			checkboxVisibility = View.VISIBLE;
		else
			checkboxVisibility = View.INVISIBLE;

	}

	public int getCount() {
		return itemList.length;
	}

	public Object getItem(int position) {
		// Returns the position itself rather than the FileItems entry.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView text;
		TextView subtitle1;
		TextView subtitle2;
		ImageView imageView;
		CheckBox checkbox;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, so the holder always refers to this row's own
		// views.
		convertView = mInflater.inflate(R.layout.configrow, null);
		ViewHolder holder = new ViewHolder();
		holder.text = convertView.findViewById(R.id.label);
		holder.subtitle1 = convertView.findViewById(R.id.subtitle);
		holder.subtitle2 = convertView.findViewById(R.id.modified_date);
		holder.imageView = convertView.findViewById(R.id.rowicon);
		holder.checkbox = convertView.findViewById(R.id.checkbox);

		convertView.setTag(holder);

		// lable, when set, takes precedence over the raw file name.
		if(itemList[position].lable!=null)
			holder.text.setText(itemList[position].lable);
		else
			holder.text.setText(itemList[position].file);

		holder.subtitle1.setText(itemList[position].subtitle1);

		holder.subtitle2.setText(itemList[position].subtitle2);

		holder.imageView
				.setBackgroundResource(itemList[position].icon);

		Constants.Logger("in getview "+ MainActivity.imageIdMap);
		if(MainActivity.imageIdMap!=null){
			Constants.Logger("contains check "+
					MainActivity.imageIdMap.containsKey(itemList[position].path + "/" + itemList[position].file));
		}

		if(MainActivity.imageIdMap!=null) {
			// The key must match the DATA path the media store returned: path "/sdcard/DCIM" and
			// file "a.jpg" give "/sdcard/DCIM/a.jpg".
			if (MainActivity.imageIdMap.containsKey(itemList[position].path + "/" + itemList[position].file)) {


				int imageId=MainActivity.imageIdMap.get(itemList[position].path + "/" + itemList[position].file);
				Constants.Logger("image id is "+imageId);
				ImageDownloaderTask task = new ImageDownloaderTask(holder.imageView, imageId, itemList[position].file);

				task.execute();


			}
		}

		holder.checkbox.setChecked(itemList[position].isSelected);
		Constants.Logger("setting checked "+ position + ":"+itemList[position].isSelected );

		holder.checkbox.setVisibility(checkboxVisibility);
		// The checkbox carries its row position as its tag.
		holder.checkbox.setTag(position);

		return convertView;
	}


	class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private int imageId = -1;
		private int fileType = -1;
		/**
		 * Creation time, used only for the timing log.
		 */
		private long enterTime = Calendar.getInstance().getTimeInMillis();

		public ImageDownloaderTask(ImageView imageView, int _imageId, String fileName) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			imageId = _imageId;

			// The file name is lower-cased before the MIME lookup. fileType ends up 0 for image
			// types and 1 for video types, and stays -1 when the type is unknown or is neither.
			String mimeType = ((MainActivity)context).getMimeType(fileName.toLowerCase());

			if (mimeType != null) {
				if (mimeType.contains("image")) {
					fileType = 0;
				} else if (mimeType.contains("video")) {
					fileType = 1;
				}
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bm;
			Constants.Logger("in backgorund Image id is " + imageId);

			bm = MainActivity.ch.getBitmapFromMemCache(imageId);

			if (bm == null) {

				if (fileType == 0) {
					bm = MediaStore.Images.Thumbnails.getThumbnail(
											context.getContentResolver(),
											imageId,
											MediaStore.Images.Thumbnails.MINI_KIND,
											null);
				} else {
					// Any fileType other than 0, including -1, takes the video thumbnail path.
					bm = MediaStore.Video.Thumbnails.getThumbnail(
							context.getContentResolver(),
							imageId,
							MediaStore.Images.Thumbnails.MINI_KIND,
							null);
				}
			}
			return bm;

		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			Constants.Logger("in post exe bitmap " + bitmap);
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();

				// The view is held weakly, so a row that has already been discarded is skipped.
				// The background resource is cleared so that the icon does not show behind the
				// thumbnail.
				if (imageView != null && bitmap!=null) {
					Constants.Logger("setting final bitmap " + bitmap);
					imageView.setBackgroundResource(0);
					imageView.setImageBitmap(bitmap);

					// The bitmap is stored under the media id, even when it came from the cache.
					MainActivity.ch.addBitmapToMemoryCache(imageId, bitmap);

					Constants.Logger("time taken "+
							(Calendar.getInstance().getTimeInMillis() - enterTime));
				}
			}
		}
	}


}
