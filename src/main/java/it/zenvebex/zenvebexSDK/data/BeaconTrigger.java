/*
 * Holds one proximity transition of a rule, read from "from" and "to" through Proximity.fromInt;
 * BeaconRule matches only when both equal the observed pair.
 */
package it.zenvebex.zenvebexSDK.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BeaconTrigger extends JTObject {
	private static final long serialVersionUID = 577570947213879957L;
	public static final Parcelable.Creator<BeaconTrigger> CREATOR = new Parcelable.Creator<BeaconTrigger>() {
		@Override
		public BeaconTrigger createFromParcel(Parcel source) {
			return new BeaconTrigger(source);
		}

		@Override
		public BeaconTrigger[] newArray(int size) {
			return new BeaconTrigger[size];
		}
	};

	public BeaconTrigger(JSONObject source) {
		super(source);
	}

	protected BeaconTrigger(Parcel in) {
		super(in);
	}

	/**
	 * A missing field reads as 0 before the conversion.
	 */
	public int getFrom() {
		return Proximity.fromInt(super.getInt("from"));
	}

	public int getTo() {
		return Proximity.fromInt(super.getInt("to"));
	}
}
