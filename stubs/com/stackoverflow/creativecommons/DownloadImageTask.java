// Small replacement for the outside class com.stackoverflow.creativecommons.DownloadImageTask, written from this project's callers: downloads an image into an ImageView.
package com.stackoverflow.creativecommons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/** Downloads the image at the given URL, sets it on the view, then tells the listener. */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	public interface OnCompletionListener {
		void taskCompleted(DownloadImageTask task);
	}

	private final ImageView imageView;
	private final OnCompletionListener listener;

	public DownloadImageTask(ImageView imageView, OnCompletionListener listener) {
		this.imageView = imageView;
		this.listener = listener;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e("DownloadImageTask", "Error while downloading " + urls[0] + ": " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			imageView.setImageBitmap(result);
		}
		listener.taskCompleted(this);
	}
}
