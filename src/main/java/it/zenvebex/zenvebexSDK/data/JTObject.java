package it.zenvebex.zenvebexSDK.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class of all SDK data objects
 */
public class JTObject implements Parcelable, Serializable {
	private static final long serialVersionUID = -4309411281621916323L;

	public static final Creator<JTObject> CREATOR = new Creator<JTObject>() {
		public JTObject createFromParcel(Parcel in) {
			return new JTObject(in);
		}

		public JTObject[] newArray(int size) {
			return new JTObject[size];
		}
	};
	/**
	 * The whole state of the object. Never null, because every constructor and deserializer falls
	 * back to an empty object. Subclasses read their fields from it on demand.
	 */
	private JSONObject data;

	/**
	 * Create a new empty data object
	 */
	public JTObject() {
		this.data = new JSONObject();
	}

	/**
	 * Create a new data object with the given source
	 * 
	 * @param object
	 *            JSON object source
	 */
	public JTObject(JSONObject object) {
		if (object != null) {
			// The given object is kept, not copied, so later changes to it show through this
			// wrapper.
			this.data = object;
		} else {
			this.data = new JSONObject();
		}
	}

	/**
	 * Create the JSON stringified version of the object
	 * 
	 * @return The JSON stringified version of the object
	 */
	public String toJSONString() {
		return this.data.toString();
	}

	/**
	 * Return the number of foreseen fields of the object
	 * 
	 * @return The number of foreseen fields of the object
	 */
	public int length() {
		return this.data.length();
	}

	/**
	 * Check if the field exists and it isn't empty
	 * 
	 * @param field
	 * @return true if the field exists, false otherwise
	 */
	protected Boolean has(String field) {
		Boolean result = false;
		// True only when the field is present, not JSON null, and non-empty in string form. 0 and
		// false count as present.
		if (!data.isNull(field)) {
			String value = data.optString(field, "");
			result = (value.length() != 0);
		}
		return result;
	}

	/**
	 * Get the integer value of the object
	 * 
	 * @param field
	 * @return The integer value of the object or 0
	 */
	protected int getInt(String field) {
		return this.data.optInt(field);
	}

	protected int getInt(String field, int defaultValue) {
		return this.data.optInt(field, defaultValue);
	}

	protected void putInt(String field, int value) {
		try {
			this.data = this.data.put(field, value);
		} catch (Exception e) {
			// Ignore this error
		}
	}

	/**
	 * Get the float value of the object
	 * 
	 * @param field
	 * @return The float value of the object or NaN
	 */
	protected Float getFloat(String field) {
		Double temp = this.data.optDouble(field);
		return temp.floatValue();
	}

	protected Float getFloat(String field, Float defaultValue) {
		Double temp = this.data.optDouble(field, defaultValue);
		return temp.floatValue();
	}

	/**
	 * JSONObject.put rejects NaN and infinite values. The error is dropped and the field keeps its
	 * prior value.
	 */
	protected void putFloat(String field, Float value) {
		try {
			this.data = this.data.put(field, value.doubleValue());
		} catch (JSONException e) {
			// Ignore this error
		}
	}

	/**
	 * Get the integer value of the object
	 * 
	 * @param field
	 * @return The integer value of the object or 0
	 */
	protected int getInteger(String field) {
		// Same as getInt: 0 when the field is missing or not numeric.
		return this.data.optInt(field);
	}

	protected int getInteger(String field, int defaultValue) {
		return this.data.optInt(field, defaultValue);
	}

	protected void putInteger(String field, int value) {
		try {
			this.data = this.data.put(field, value);
		} catch (JSONException e) {
			// Ignore this error
		}
	}

	/**
	 * Get the double value of the object
	 * 
	 * @param field
	 * @return The double value of the object or NaN
	 */
	protected Double getDouble(String field) {
		return this.data.optDouble(field);
	}

	protected Double getDouble(String field, Double defaultValue) {
		return this.data.optDouble(field, defaultValue);
	}

	protected void putDouble(String field, Double value) {
		try {
			this.data = this.data.put(field, value);
		} catch (Exception e) {
			// Ignore this error
		}
	}

	/**
	 * Get the string value of the object
	 * 
	 * @param field
	 * @return The string value of the object or an empty string
	 */
	protected String getString(String field) {
		// Missing and JSON null both give "". Other values come back in their string form.
		if (!data.isNull(field)) {
			return data.optString(field);
		} else {
			return "";
		}
	}

	protected String getString(String field, String defaultValue) {
		if (!data.isNull(field)) {
			return data.optString(field, defaultValue);
		} else {
			return defaultValue;
		}
	}

	protected void putString(String field, String value) {
		try {
			this.data = this.data.put(field, value);
		} catch (Exception e) {
			// Ignore this error
		}
	}

	/**
	 * Get the boolean value of the object
	 * 
	 * @param field
	 * @return The boolean value of the object or false
	 */
	protected Boolean getBoolean(String field) {
		return this.data.optBoolean(field);
	}

	protected Boolean getBoolean(String field, Boolean defaultValue) {
		return this.data.optBoolean(field, defaultValue);
	}

	protected void putBoolean(String field, Boolean value) {
		try {
			this.data = this.data.put(field, value);
		} catch (Exception e) {
			// Ignore this error
		}
	}

	/**
	 * Get the URL value of the object
	 * 
	 * @param field
	 * @return The URL value of the object or null
	 */
	protected URL getUrl(String field) {
		if (!data.isNull(field)) {
			return getUrl(field, null);
		} else {
			return null;
		}
	}

	protected URL getUrl(String field, URL defaultValue) {
		// Only a missing or null field returns defaultValue. A present but empty or malformed
		// string returns null.
		if (!data.isNull(field)) {
			String value = data.optString(field, "");
			URL result = null;
			try {
				result = new URL(value);
			} catch (MalformedURLException e) {
				// Ignore this exception
			}
			return result;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Get the Date value of the object
	 * 
	 * @param field
	 * @return The Date value of the object or null
	 */
	protected Date getDate(String field) {
		String value = this.data.optString(field, null);
		Date result = null;
		// A new format is made per call because SimpleDateFormat is not thread-safe. Parsing uses
		// the default time zone, so a date becomes local midnight. Text after the date part is
		// ignored, so a datetime string yields its day.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		if (value != null) {
			try {
				result = format.parse(value);
			} catch (Exception e) {
				// Ignore this exception
			}
		}
		return result;
	}

	/**
	 * Get the DateTime value of the object
	 * 
	 * @param field
	 * @return The DateTime value of the object or null
	 */
	protected Date getDateTime(String field) {
		String value = this.data.optString(field, null);
		Date result = null;
		// Like getDate but to the second. A date with no time part fails to parse and gives null.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		if (value != null) {
			try {
				result = format.parse(value);
			} catch (Exception e) {
				// Ignore this error
			}
		}
		return result;
	}

	/**
	 * Get the JSONArray value of the object
	 * 
	 * @param field
	 * @return The JSONArray value of the object or an empty array
	 */
	protected JSONArray getArray(String field) {
		// Never null, so callers loop over the result without checks.
		JSONArray result = this.data.optJSONArray(field);
		if (result == null) {
			result = new JSONArray();
		}
		return result;
	}

	/**
	 * Get the JSONObject value of the object
	 * 
	 * @param field
	 * @return The JSONObject value of the object or an empty JSONObject
	 */
	protected JSONObject getObject(String field) {
		// Never null. A missing or non-object field gives an empty object.
		JSONObject result = this.data.optJSONObject(field);
		if (result == null) {
			result = new JSONObject();
		}
		return result;
	}

	/**
	 * Create the string representation of the object
	 * 
	 * @return The string representation of the object or an empty string
	 */
	public String toString() {
		String result = "";
		try {
			// Pretty-printed with a 4-space indent. "" on failure.
			result = this.data.toString(4);
		} catch (JSONException ignore) {
			// No actions here
		}
		return result;
	}

	/** Parcelable */

	protected JTObject(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Only the JSON string crosses a Parcel, so subclass fields such as Beacon's proximity window
	 * start empty on the other side. Unreadable JSON gives an empty object.
	 */
	private void readFromParcel(Parcel in) {
		String value = in.readString();
		try {
			this.data = new JSONObject(value);
		} catch (Exception e) {
			this.data = new JSONObject();
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.data.toString());
	}

	/**
	 * java serialization
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Stored as a string because JSONObject is not Serializable. Subclasses append their own
		// fields after this.
		out.writeObject(this.data.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Must read exactly what writeObject wrote. Invalid JSON becomes an empty object.
		String value = (String) in.readObject();
		try {
			this.data = new JSONObject(value);
		} catch (JSONException e) {
			this.data = new JSONObject();
		}
	}
}
