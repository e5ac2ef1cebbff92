/*
 * Wraps a content item whose raw values sit in a "values" object and whose schema comes from a
 * nested ContentType. getField(name) finds the field definition by name, takes its TYPE_ constant
 * and reads the value with the matching JTObject getter. Linked items are parsed into Content
 * objects of their own.
 */
package it.zenvebex.zenvebexSDK.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Content extends JTObject {
	private static final long serialVersionUID = -8742186517138571726L;
	public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
		@Override
		public Content createFromParcel(Parcel source) {
			return new Content(source);
		}

		@Override
		public Content[] newArray(int size) {
			return new Content[size];
		}
	};
	private ContentType contentType;
	private ArrayList<Content> contents;

	public Content(JSONObject object) {
		super(object);
	}

	protected Content(Parcel in) {
		super(in);
	}

	public int getId() {
		return super.getInteger("id");
	}

	public Date getCreatedOn() {
		return super.getDate("created_on");
	}

	public Date getUpdatedOn() {
		return super.getDate("updated_on");
	}

	/**
	 * Built once and cached; a missing "contentType" gives a type with no fields, so
	 * getField(name) then returns null for every name.
	 */
	public synchronized ContentType getContentType() {
		if (this.contentType == null) {
			this.contentType = new ContentType(super.getObject("contentType"));
		}
		return this.contentType;
	}

	/**
	 * Parsed once and cached; each entry of "linked" becomes its own Content.
	 */
	public synchronized ArrayList<Content> getLinked() {
		if (this.contents == null) {
			this.contents = new ArrayList<>();
			JSONArray items = super.getArray("linked");
			for (int i = 0; i < items.length(); i++) {
				this.contents.add(new Content(items.optJSONObject(i)));
			}
		}
		return this.contents;
	}

	/**
	 * Builds a new wrapper around the "values" object on every call; a missing object gives an
	 * empty one.
	 */
	public JTObject getValues() {
		return new JTObject(super.getObject("values"));
	}

	public Object getField(String name) {
		ContentTypeField field = this.getContentType().getField(name);
		Object result = null;
		if(field != null) {
			// Example: a field typed TYPE_URL is read with getUrl, which returns null for a
			// missing or malformed string.
			result = this.getField(name, field.getType());
		}
		return result;
	}

	public Object getField(String name, int type) {
		Object result = null;
		switch (type) {
		case ContentTypeField.TYPE_FLAG:
			// Flags come back as Double, the same as numbers.
			result = this.getValues().getDouble(name);
			break;
		case ContentTypeField.TYPE_DATE:
			result = this.getValues().getDate(name);
			break;
		case ContentTypeField.TYPE_DATETIME:
			result = this.getValues().getDateTime(name);
			break;
		case ContentTypeField.TYPE_FILE:
		case ContentTypeField.TYPE_IMAGE:
		case ContentTypeField.TYPE_URL:
			result = this.getValues().getUrl(name);
			break;
		case ContentTypeField.TYPE_HTML:
		case ContentTypeField.TYPE_TEXT:
		case ContentTypeField.TYPE_TIME:
			result = this.getValues().getString(name);
			break;
		case ContentTypeField.TYPE_NUMBER:
			result = this.getValues().getDouble(name);
			break;
		default:
			// TYPE_UNKNOWN and any unlisted code give null.
			result = null;
		}
		return result;
	}
}
