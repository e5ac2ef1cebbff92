/*
 * Wraps a JSON action record, reading its id, type and dates by key and building its payload from
 * the nested "payload" object.
 */
package it.zenvebex.zenvebexSDK.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class RegionAction extends JTObject {
	private static final long serialVersionUID = -2073790448747880641L;

	private Payload payload;

	public static final Parcelable.Creator<RegionAction> CREATOR = new Parcelable.Creator<RegionAction>() {
		public RegionAction createFromParcel(Parcel source) {
			return new RegionAction(source);
		}

		public RegionAction[] newArray(int size) {
			return new RegionAction[size];
		}
	};
	
	public RegionAction(JSONObject o) {
		super(o);
	}
	
	protected RegionAction(Parcel in) {
		super(in);
	}
	
	public int getActionId() {
		return super.getInteger("id");
	}
	
	public int getActionType() {
		return super.getInteger("action_type");
	}

	/**
	 * Builds the Payload on the first call and returns that same instance afterwards.
	 */
	public Payload getPayload() {
		if (payload == null) payload = new Payload(super.getObject("payload"));
		return payload;
	}
	
	public Date getValidFrom() {
		return super.getDate("valid_from");
	}
	
	public Date getValidTo() {
		return super.getDate("valid_to");
	}
}
