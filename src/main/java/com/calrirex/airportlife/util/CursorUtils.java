package com.calrirex.airportlife.util;

import android.database.Cursor;
import android.util.Log;

import java.net.URLDecoder;

public class CursorUtils {
		
	public static String cursor_get(Cursor curs, String colName) {
		// this is a pretty simple accessor that attempts to catch common
		// errors and return a reasonable value such as null
		String retVal;
		int columnIndex = curs.getColumnIndex(colName);
		
		// The index is -1 when the column is absent. Both this case and a stored "null" string are
		// returned as null.
		if (columnIndex == -1) {
			retVal = null;
		}
		else {
			retVal = curs.getString(columnIndex);
			
			if (retVal == null || retVal.equals("null")) {
				retVal = null;
			}
			else {
				try {
					// Values are stored URL-encoded. If a string cannot be decoded, a warning is
					// logged and the raw value is returned.
					retVal = URLDecoder.decode(retVal);
				}
				catch (IllegalArgumentException ex) {
					Log.w("CursorUtils", "URL Decoding failed: " + ex);
				}
			}
		}
		
		return retVal;
	}
}
