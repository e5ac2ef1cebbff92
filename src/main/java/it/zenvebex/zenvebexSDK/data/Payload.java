/*
 * Wraps a rule's payload: content ids from "contents", an "extra" string, and PDFPath, which is
 * copied out of the JSON when the object is built.
 */
package it.zenvebex.zenvebexSDK.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Payload extends JTObject {
	private static final long serialVersionUID = 3999974143966466504L;
	public static final Parcelable.Creator<Payload> CREATOR = new Parcelable.Creator<Payload>() {
		@Override
		public Payload createFromParcel(Parcel source) {
			return new Payload(source);
		}

		@Override
		public Payload[] newArray(int size) {
			return new Payload[size];
		}
	};
	private ArrayList<Integer> contents;
	/**
	 * The "PDFPath" that a show-content action opens, or null. Public, because the app reads it by
	 * name.
	 */
	public String PDFPath;

	public Payload(JSONObject object) {
		super(object);
		// Null when the key is missing or JSON null, because getString returns its default in both
		// cases.
		this.PDFPath = super.getString("PDFPath", null);
	}

	protected Payload(Parcel in) {
		super(in);
		// Repeats the lookup because only the JSON string travels through the Parcel.
		this.PDFPath = super.getString("PDFPath", null);
	}

	public synchronized ArrayList<Integer> getContents() {
		if (this.contents == null) {
			this.contents = new ArrayList<>();
			JSONArray items = super.getArray("contents");
			for (int i = 0; i < items.length(); i++) {
				// optInt stores 0 for entries that are not numbers.
				this.contents.add(items.optInt(i));
			}
		}
		return this.contents;
	}

	public String getExtra() {
		// Empty string when the key is missing or null.
		return super.getString("extra", "");
	}
}
