/*
 * Carries one fired beacon rule (rule and beacon ids, action type, start and end proximity, name
 * and payload) across a Parcel. CREATOR rebuilds an Event through the Parcel constructor, which
 * must read the fields in exactly the order writeToParcel writes them; if one side is reordered,
 * every later field is read from the wrong bytes.
 */
package it.zenvebex.zenvebexSDK.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon rule that fired on a proximity change. It is queued for the listeners and, for a rule
 * with a message, carried by the notification's intent, so it crosses a Parcel.
 */
public class Event implements Parcelable {
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		@Override
		public Event createFromParcel(Parcel source) {
			return new Event(source);
		}

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

	public int ruleId;
	public int beaconId;
	public int actionType;
	public int startProximity;
	public int endProximity;
	public String name;
	public Payload payload;

	public Event() {
	}

	protected Event(Parcel in) {
		ruleId = in.readInt();
		beaconId = in.readInt();
		actionType = in.readInt();
		startProximity = in.readInt();
		endProximity = in.readInt();
		name = in.readString();
		// readParcelable needs Payload's class loader to find its CREATOR. A null payload written
		// by writeParcelable comes back as null.
		payload = in.readParcelable(Payload.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(ruleId);
		out.writeInt(beaconId);
		out.writeInt(actionType);
		out.writeInt(startProximity);
		out.writeInt(endProximity);
		out.writeString(name);
		out.writeParcelable(payload, flags);
	}
}
