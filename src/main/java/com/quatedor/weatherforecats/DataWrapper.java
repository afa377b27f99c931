/*
 * Static helpers that read a named column from a cursor's current row. The boolean form treats any
 * non-zero integer as true.
 */
package com.quatedor.weatherforecats;

import android.database.Cursor;

public class DataWrapper {

	public static String getStringFromCursor(Cursor cursor, String columnName){
		return cursor.getString(cursor.getColumnIndex(columnName));
	}
	public static int getIntFromCursor(Cursor cursor, String columnName){
		return cursor.getInt(cursor.getColumnIndex(columnName));		
	}
	public static boolean getBooleanFromCursor(Cursor cursor, String columnName){
		return 0 != getIntFromCursor(cursor, columnName);		
	}

}
