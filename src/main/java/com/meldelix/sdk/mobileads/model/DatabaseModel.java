/*
 * Reads typed values from the current row of an Android Cursor, with fallbacks. Name-based
 * overloads resolve the column to an index, and the index-based overload returns the default when
 * the index is -1 or the cell is SQL NULL; otherwise it reads the cell. The JSON getters read the
 * text through getString and parse it, falling back to their default when the text is null or
 * empty. A malformed array also falls back, while a malformed object yields null. Overloads
 * without a default use 0, null, or the shared empty JSON instances.
 */
package com.meldelix.sdk.mobileads.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseModel {

	private static final String LOG_TAG = DatabaseModel.class.getSimpleName();

	/**
	 * These are single shared instances. Every call that falls back to the default object or array
	 * returns this very same object.
	 */
	public static final JSONObject _emptyJsonObject = new JSONObject();
	public static final JSONArray _emptyJsonArray = new JSONArray();

	//--------------------------------------------------------------------------------------------
	// Floats
	//--------------------------------------------------------------------------------------------
	public static float getFloat(final Cursor cursor, final String columnName) {
		return getFloat(cursor, columnName, 0f);
	}
	public static float getFloat(final Cursor cursor, final int columnIndex) {
		return getFloat(cursor, columnIndex, 0f);
	}

	public static float getFloat(final Cursor cursor, final String columnName, final float defaultValue) {
		return getFloat(cursor, cursor.getColumnIndex(columnName), defaultValue);
	}

	/**
	 * Cursor.getColumnIndex returns -1 for an unknown column name, so a misspelled name reaches
	 * this check and yields the default. Testing isNull before reading makes a NULL cell return
	 * the caller's default rather than the cursor's own conversion. The int, long and String
	 * getters apply the same rule.
	 */
	public static float getFloat(final Cursor cursor, final int columnIndex, final float defaultValue) {
		if (columnIndex == -1 || cursor.isNull(columnIndex)) {
			return defaultValue;
		}

		return cursor.getFloat(columnIndex);
	}

	//--------------------------------------------------------------------------------------------
	// Int
	//--------------------------------------------------------------------------------------------

	public static int getInt(final Cursor cursor, final String columnName) {
		return getInt(cursor, columnName, 0);
	}

	public static int getInt(final Cursor cursor, final String columnName, final int defaultValue) {
		return getInt(cursor, cursor.getColumnIndex(columnName), defaultValue);
	}

	public static int getInt(final Cursor cursor, final int columnIndex) {
		return getInt(cursor, columnIndex, 0);
	}

	public static int getInt(final Cursor cursor, final int columnIndex, final int defaultValue) {
		if (columnIndex == -1 || cursor.isNull(columnIndex)) {
			return defaultValue;
		}

		return cursor.getInt(columnIndex);
	}

	//--------------------------------------------------------------------------------------------
	// Long
	//--------------------------------------------------------------------------------------------

	public static long getLong(final Cursor cursor, final String columnName) {
		return getLong(cursor, columnName, 0);
	}

	public static long getLong(final Cursor cursor, final String columnName, final long defaultValue) {
		return getLong(cursor, cursor.getColumnIndex(columnName), defaultValue);
	}

	public static long getLong(final Cursor cursor, final int columnIndex) {
		return getLong(cursor, columnIndex, 0);
	}

	public static long getLong(final Cursor cursor, final int columnIndex, final long defaultValue) {
		if (columnIndex == -1 || cursor.isNull(columnIndex)) {
			return defaultValue;
		}

		return cursor.getLong(columnIndex);
	}

	//--------------------------------------------------------------------------------------------
	// JSONArray
	//--------------------------------------------------------------------------------------------

	public static JSONArray getJSONArray(final Cursor cursor, final String columnName) {
		return getJSONArray(cursor, columnName, _emptyJsonArray);
	}

	public static JSONArray getJSONArray(final Cursor cursor, final int columnIndex) {
		return getJSONArray(cursor, columnIndex, _emptyJsonArray);
	}

	public static JSONArray getJSONArray(final Cursor cursor, final String columnName, final JSONArray defaultValue) {
		return getJSONArray(cursor, cursor.getColumnIndex(columnName), defaultValue);
	}

	/**
	 * result starts as the default and is replaced only by a successful parse. A malformed string
	 * is logged with its column name, and the default is returned. The column name can be looked
	 * up for the log because a non-empty string means the index was not -1.
	 */
	public static JSONArray getJSONArray(final Cursor cursor, final int columnIndex, final JSONArray defaultValue) {
		JSONArray result = defaultValue;
		final String stringValue = getString(cursor, columnIndex, null);

		if (!TextUtils.isEmpty(stringValue)) {
			try {
				result = new JSONArray(stringValue);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Bad JSONArray Data for field (" + cursor.getColumnName(columnIndex) + "): " + stringValue, e);
			}
		}

		return result;
	}

	//--------------------------------------------------------------------------------------------
	// JSONObject
	//--------------------------------------------------------------------------------------------
	public static JSONObject getJSONObject(final Cursor cursor, final String columnName) {
		return getJSONObject(cursor, columnName, _emptyJsonObject);
	}

	public static JSONObject getJSONObject(final Cursor cursor, final int columnIndex) {
		return getJSONObject(cursor, columnIndex, _emptyJsonObject);
	}

	public static JSONObject getJSONObject(final Cursor cursor, final String columnName, final JSONObject defaultValue) {
		return getJSONObject(cursor, cursor.getColumnIndex(columnName), defaultValue);
	}

	/**
	 * Unlike getJSONArray, this overload returns defaultValue only for a missing, NULL or empty
	 * cell. Malformed text goes to the string overload, which returns null.
	 */
	public static JSONObject getJSONObject(final Cursor cursor, final int columnIndex, final JSONObject defaultValue) {
		final String data = getString(cursor, columnIndex, null);
		if (!TextUtils.isEmpty(data)) {
			return getJSONObject(data, cursor.getColumnName(columnIndex));
		} else {
			return defaultValue;
		}
	}

	/**
	 * Parses arbitrary text. On JSONException it logs the field name with the raw text and returns
	 * null instead of throwing.
	 */
	public static JSONObject getJSONObject(final String data, final String fieldName) {
		JSONObject result;
		try {
			result = new JSONObject(data);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Bad JSONObject Data for field (" + fieldName + "): " + data, e);
			result = null;
		}
		return result;
	}

	//--------------------------------------------------------------------------------------------
	// Strings
	//--------------------------------------------------------------------------------------------

	public static String getString(final Cursor cursor, final String columnName) {
		return getString(cursor, columnName, null);
	}

	public static String getString(final Cursor cursor, final int columnIndex) {
		return getString(cursor, columnIndex, null);
	}

	public static String getString(final Cursor cursor, final String columnName, final String defaultValue) {
		return getString(cursor, cursor.getColumnIndex(columnName), defaultValue);
	}

	/**
	 * The JSON getters call this with a null default, so that a missing column, a NULL cell and an
	 * empty string all lead them to their own defaults.
	 */
	public static String getString(final Cursor cursor, final int columnIndex, final String defaultValue) {
		if (columnIndex == -1 || cursor.isNull(columnIndex)) {
			return defaultValue;
		}

		return cursor.getString(columnIndex);
	}
}
