package com.calrirex.airportlife.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies 1024 bytes at a time. A read may return fewer than the buffer holds, so only count bytes
 * are written, and -1 marks the end of the answer.
 */
public class Downloader {

	/**
	 * Writes what the URL answers into the stream, then closes the stream. A failure is only
	 * logged, so the stream may hold part of the answer or nothing.
	 */
	public static void DownloadFromUrl(String url, OutputStream output) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream input = connection.getInputStream();
			byte[] buffer = new byte[1024];
			int count;

			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}

			input.close();
		} catch (IOException ex) {
			Log.i("Downloader", "Failed to download " + url + ": " + ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}

			// A failed close is ignored as well, so the method never throws IOException.
			try {
				output.close();
			} catch (IOException ex) {
			}
		}
	}
}
