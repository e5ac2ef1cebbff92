/*
 * Wraps a JSON region record with typed getters, building its action and beacon list from nested
 * JSON on first access and caching them. It also holds runtime state: whether the device is inside
 * and when the region last fired. copy takes that state from another Region, and the serialization
 * hooks store it together with the cached objects.
 */
package it.zenvebex.zenvebexSDK.data;

import android.os.Parcel;
import android.os.Parcelable;

import it.zenvebex.zenvebexSDK.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Region extends JTObject {

	private static final long serialVersionUID = -2888852822018476300L;
	
	/**
	 * Starts false, so a fresh region counts as outside until setInside changes it.
	 */
	private Boolean inside = false;
	private Date lastFiredTime;
	
	private RegionAction action;
	private ArrayList<Beacon> beacons;
	
	public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
		public Region createFromParcel(Parcel source) {
			return new Region(source);
		}

		public Region[] newArray(int size) {
			return new Region[size];
		}
	};
	
	public Region(JSONObject o) {
		super(o);
	}
	
	protected Region(Parcel in) {
		super(in);
	}
	
	public String getUUID() {
		return super.getString("uuid");
	}
	
	public String getMessage() {
		return super.getString("message");
	}
	
	public int getTimeout() {
		return super.getInteger("timeout");
	}
	
	/**
	 * Built once from the "action" object and reused; synchronized so concurrent first calls do
	 * not create two instances.
	 */
	public synchronized RegionAction getAction() {
		if (action == null) action = new RegionAction(super.getObject("action"));
		return action;
	}
	
	/**
	 * Builds the list once from the "beacons" array, one Beacon per entry, and returns the same
	 * list afterwards, so changes made to it persist.
	 */
	public synchronized ArrayList<Beacon> getBeacons() {
		if (beacons == null) {
			beacons = new ArrayList<Beacon>();
			JSONArray a = super.getArray("beacons");

			for (int i = 0 ; i < a.length() ; i++) {
				beacons.add(new Beacon(a.optJSONObject(i)));
			}
		}

		return beacons;
	}

	/**
	 * Returns the first cached beacon whose major and minor both match, or null when none does.
	 */
	public Beacon getBeacon(int major, int minor) {
		for (Beacon b : getBeacons()) {
			if (b.getMajor() == major && b.getMinor() == minor)
				return b;
		}
		return null;
	}

	public Boolean isInside() {
		return inside;
	}
	
	public void setInside(Boolean inside) {
		this.inside = inside;
	}
	
	public Date getLastFiredTime() {
		return lastFiredTime;
	}
	
	public void setLastFiredTime(Date lastFiredTime) {
		this.lastFiredTime = lastFiredTime;
	}

	/**
	 * Copies runtime state from r, then for each of this region's beacons copies in every equal
	 * beacon of r, so with duplicates in r the last match wins.
	 */
	public void copy(Region r) {
		Log.d(MessageFormat.format("Copying Region {0} status", r.getUUID()));

		this.inside = r.inside;
		this.lastFiredTime = r.lastFiredTime;
		
		for (Beacon b : this.getBeacons()) {
			for (Beacon rb : r.getBeacons()) {
				if (rb.equals(b)) {
					b.copy(rb);
				}
			}
		}
	}

	/**
	 * Compares UUIDs ignoring case, so "ab" and "AB" count as the same region.
	 */
	public boolean equals(Region r) {
		return this.getUUID().equalsIgnoreCase(r.getUUID());
	}

	/**
	 * The write order must match readObject: action, inside, lastFiredTime, beacons.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(this.action);
		oos.writeBoolean(this.inside);
		oos.writeObject(this.lastFiredTime);
		oos.writeObject(this.beacons);
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		this.action = (RegionAction) ois.readObject();
		this.inside = ois.readBoolean();
		this.lastFiredTime = (Date) ois.readObject();
		this.beacons = (ArrayList<Beacon>) ois.readObject();
	}
}
