/*
 * Describes one field of a content type and maps the server's numeric type id onto a TYPE_
 * constant; Content.getField uses that constant to choose a getter.
 */
package it.zenvebex.zenvebexSDK.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ContentTypeField extends JTObject {
	/**
	 * These are local codes and differ from the server ids: server id 11 becomes TYPE_URL (9) and
	 * 14 becomes TYPE_HTML (10).
	 */
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_FILE = 3;
	public static final int TYPE_NUMBER = 4;
	public static final int TYPE_DATE = 5;
	public static final int TYPE_DATETIME = 6;
	public static final int TYPE_TIME = 7;
	public static final int TYPE_FLAG = 8;
	public static final int TYPE_URL = 9;
	public static final int TYPE_HTML = 10;
	private static final long serialVersionUID = 8051991484327295875L;
	public static final Parcelable.Creator<ContentTypeField> CREATOR = new Parcelable.Creator<ContentTypeField>() {
		@Override
		public ContentTypeField createFromParcel(Parcel source) {
			return new ContentTypeField(source);
		}

		@Override
		public ContentTypeField[] newArray(int size) {
			return new ContentTypeField[size];
		}
	};

	public ContentTypeField(JSONObject object) {
		super(object);
	}

	protected ContentTypeField(Parcel in) {
		super(in);
	}

	public int getId() {
		return super.getInteger("id");
	}

	public String getName() {
		return super.getString("name");
	}

	public int getType() {
		int result = ContentTypeField.TYPE_UNKNOWN;
		// Reads "id" inside the "type" object; a missing object or id gives 0.
		int type_value = super.getObject("type").optInt("id", 0);
		switch (type_value) {
		// Three server ids share the text getter.
		case 1:
		case 12:
		case 13:
			result = ContentTypeField.TYPE_TEXT;
			break;
		case 2:
			result = ContentTypeField.TYPE_IMAGE;
			break;
		case 3:
			result = ContentTypeField.TYPE_FILE;
			break;
		case 4:
			result = ContentTypeField.TYPE_NUMBER;
			break;
		case 5:
			result = ContentTypeField.TYPE_DATE;
			break;
		case 6:
			result = ContentTypeField.TYPE_DATETIME;
			break;
		case 7:
			result = ContentTypeField.TYPE_TIME;
			break;
		case 8:
			result = ContentTypeField.TYPE_FLAG;
			break;
		case 11:
			result = ContentTypeField.TYPE_URL;
			break;
		case 14:
			result = ContentTypeField.TYPE_HTML;
			break;
		}
		// Unlisted ids, including 0, 9 and 10, stay TYPE_UNKNOWN, so Content.getField returns null
		// for them.
		return result;
	}
}
