/*
 * Stores a bitmap array as a directory of numbered JPEG files and reads it back. The load stops at
 * the first index with no file. Both methods log errors instead of throwing.
 */
package com.calrirex.airportlife.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ImageUtils {
	public static Bitmap[] bitmapsFromSerializedFile(File file) {
		Bitmap[] bitmaps = null;
		
		try {
			List<Bitmap> results = new ArrayList<Bitmap>();
			int index = 0;
			// The files must be numbered from 0 with no gaps. A missing index ends the list, so
			// later files are not read.
			while (true) {
				File subFile = new File(file, index + ".jpg");
				if (!subFile.exists()) {
					break;
				} else {
					// decodeFile returns null for an empty or unreadable file, so a null saved by
					// serializeBitmapsToFile comes back as a null entry.
					results.add(BitmapFactory.decodeFile(subFile.getPath()));
					index++;
				}
			}
			bitmaps = results.toArray(new Bitmap[0]);
		} catch (Exception ex) {
			bitmaps = null;
			Log.e("ImageUtils", "Error while loading bitmaps from serialized file: " + ex);
		}
		return bitmaps;
	}
	
	public static void serializeBitmapsToFile(Bitmap[] bitmaps, File file) {
		try {
			// Remove and create new directory to store serialized bitmaps if necessary
			if (file.exists()) {
				// Only direct children are deleted, which is enough for the flat layout this class
				// writes.
				for (File old : file.listFiles()) {
					old.delete();
				}
				file.delete();
			}
			file.mkdir();
			
			for (int i = 0; i < bitmaps.length; i++) {
				File subFile = new File(file, i + ".jpg");
				FileOutputStream out = new FileOutputStream(subFile);
				// A null bitmap still gets an empty file, which keeps the numbering continuous for
				// the loader.
				if (bitmaps[i] != null) {
					bitmaps[i].compress(Bitmap.CompressFormat.JPEG, 90, out);	
				}
				out.close();
			}
		} catch (Exception ex) {
			Log.e("ImageUtils", "Error while saving bitmaps to file: " + ex);
		}
	}
}
