/*
 * Describes a content schema: an id, a name and ContentTypeField definitions. These are parsed
 * from "fields" on first use and cached. getField looks one up by name for Content.getField.
 */
package it.zenvebex.zenvebexSDK.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentType extends JTObject {
    private static final long serialVersionUID = 1008409739319982346L;
    public static final Parcelable.Creator<ContentType> CREATOR = new Parcelable.Creator<ContentType>() {
        @Override
        public ContentType createFromParcel(Parcel source) {
            return new ContentType(source);
        }

        @Override
        public ContentType[] newArray(int size) {
            return new ContentType[size];
        }
    };
    private ArrayList<ContentTypeField> fields;

    public ContentType(JSONObject object) {
        super(object);
    }

    protected ContentType(Parcel in) {
        super(in);
    }

    public int getId() {
        return super.getInteger("id");
    }

    public String getName() {
        return super.getString("name");
    }

    public synchronized ArrayList<ContentTypeField> getFields() {
        if (this.fields == null) {
            this.fields = new ArrayList<>();
            JSONArray items = super.getArray("fields");
            for (int i = 0; i < items.length(); i++) {
                this.fields.add(new ContentTypeField(items.optJSONObject(i)));
            }
        }
        return this.fields;
    }

    /**
     * Matches case-insensitively, and the first field in array order wins, so "title" finds a
     * field named "TITLE". It returns null when no field matches, and Content.getField passes that
     * null on.
     */
    public ContentTypeField getField(String name) {
        ContentTypeField result = null;
        for (ContentTypeField field : this.getFields()) {
            if (field.getName().equalsIgnoreCase(name)) {
                result = field;
                break;
            }
        }
        return result;
    }
}
