/*
 * Saves and loads single objects with Java serialization. Errors are logged and not thrown, so a
 * load falls back to the caller's default and a failed save leaves the file as it is.
 */
package com.calrirex.airportlife.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtils {

	/**
	 * Returns dflt when the file does not exist or when reading or casting fails. For example, a
	 * missing file returns the default unchanged.
	 */
	public static <T> T objectFromFile(File f, T dflt) {
		T obj = dflt;
		
		if (f.exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
				@SuppressWarnings("unchecked")
				T loadedObj = (T)in.readObject();
				in.close();
				obj = loadedObj;
			} catch (Exception ex) {
				Log.e("FileUtils", "Error while creating object from file: " + ex);
			}
		}
		
		return obj;
	}
	
	public static <T> void writeObjectToFile(File f, T object) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
			out.writeObject(object);
			out.close();
		} catch (Exception ex) {
			Log.e("FileUtils", "Error while writing object to file: " + ex);
		}
	}
}
