/*
 * Wraps a beacon's JSON record and keeps runtime ranging state beside it: a sliding window of
 * proximity readings, a smoothed proximity, an accuracy value and the parsed rules. Callers feed
 * readings through addProximity and read the smoothed value with getAverageProximity. They pass an
 * old and a new proximity to getTriggeredRules, which asks each BeaconRule whether that change
 * fires it. copy moves this state, and each rule's trigger history, onto another instance with the
 * same rules. The window size is static, so all beacons share one value.
 */
package it.zenvebex.zenvebexSDK.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import it.zenvebex.zenvebexSDK.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Beacon extends JTObject {
	private static final long serialVersionUID = 4535220207093404569L;
	public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
		@Override
		public Beacon createFromParcel(Parcel source) {
			return new Beacon(source);
		}

		@Override
		public Beacon[] newArray(int size) {
			return new Beacon[size];
		}
	};
	private static int proximityWindowSize = 5;
	/**
	 * Parsed from the "rules" array on the first getRules call and cached after that. readObject
	 * restores it, but the Parcel constructor rebuilds only the JSON, so there it starts null
	 * again.
	 */
	private ArrayList<BeaconRule> rules;
	private double accuracy = 0;
	/**
	 * Recent readings, oldest first; addProximity keeps the list at most one window long.
	 */
	private ArrayList<Integer> proximities;
	/**
	 * Returned by getAverageProximity until a single value occurs often enough to replace it.
	 */
	private int lastAverageProximity = Proximity.GONE;


	protected Beacon(Parcel in) {
		super(in);
	}

	public Beacon(JSONObject source) {
		super(source);
	}

	public int getId() {
		return super.getInteger("station_id");
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return super.getString("name");
	}

	/**
	 * @return the major
	 */
	public int getMajor() {
		return super.getInteger("major");
	}

	/**
	 * @return the minor
	 */
	public int getMinor() {
		return super.getInteger("minor");
	}

	/**
	 * @return the rules
	 */
	public ArrayList<BeaconRule> getRules() {
		// A missing or non-array "rules" field gives an empty list, because getArray returns an
		// empty array instead of null.
		if (this.rules == null) {
			this.rules = new ArrayList<>();
			JSONArray rulesArray = getArray("rules");
			for (int i = 0; i < rulesArray.length(); i++) {
				this.rules.add(new BeaconRule(rulesArray.optJSONObject(i)));
			}
		}
		return this.rules;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public int getAverageProximity() {
		SparseIntArray occurrence = new SparseIntArray();
		int newProximity = lastAverageProximity;
		for (Integer proximity : this.getProximities()) {
			int number = occurrence.get(proximity, 0);
			occurrence.put(proximity, ++number);
		}
		// a proximity becomes the average only once it occurs at least getProximityWindowSize() times
		for (int i = 0; i < occurrence.size(); i++) {
			int proximityValue = occurrence.keyAt(i);
			int numberProximityValue = occurrence.get(proximityValue);
			// Example with a window of 5: readings 2,2,2,2,2 give 2; readings 2,2,2,2,3 count 2
			// four times and 3 once, neither reaches 5, and the last average is kept. If several
			// values qualify, SparseIntArray walks keys in ascending order, so the largest one
			// wins.
			if (numberProximityValue > getProximityWindowSize() - 1) {
				newProximity = proximityValue;
			}
		}
		lastAverageProximity = newProximity;
		return newProximity;
	}

	public void setAverageProximity(int proximity) {
		// Fills the whole window with one value, so getAverageProximity returns it until a
		// different value fills the window.
		getProximities().clear();
		for (int i = 0; i < getProximityWindowSize(); i++) {
			getProximities().add(proximity);
		}
		this.lastAverageProximity = proximity;
	}

	public int getLastProximity() {
		int result = 0;
		int proximitiesCount = this.getProximities().size();
		if (proximitiesCount > 0) {
			// With no readings the result is 0.
			result = this.proximities.get(proximitiesCount - 1);
		}
		return result;
	}

	public void addProximity(int proximity) {
		this.getProximities().add(proximity);
		// Drops the oldest entry, e.g. window 3, list [1,2,3], add 4 gives [2,3,4]; only one entry
		// goes per call.
		if (this.getProximities().size() > getProximityWindowSize()) {
			this.getProximities().remove(0);
		}
	}

	public ArrayList<BeaconRule> getTriggeredRules(int oldProximity, int currentProximity) {
		ArrayList<BeaconRule> rulesToTrigger = new ArrayList<>();
		for (BeaconRule rule : this.getRules()) {
			if (rule.shouldTriggerWithChangeInProximity(oldProximity, currentProximity)) {
				rulesToTrigger.add(rule);
			}
		}
		return rulesToTrigger;
	}

	/**
	 * @return the proximityWindowSize
	 */
	public static int getProximityWindowSize() {
		return proximityWindowSize;
	}

	/**
	 * @param proximityWindowSize the proximityWindowSize to set
	 */
	public static void setProximityWindowSize(int proximityWindowSize) {
		Beacon.proximityWindowSize = proximityWindowSize;
	}

	/**
	 * Copies runtime state, not JSON. The proximities field is assigned by reference, so both
	 * beacons then use the same list. Rules are matched by id through
	 * BeaconRule.equals(BeaconRule), and each match takes over the other rule's trigger history.
	 */
	public void copy(Beacon beacon) {
		Log.d(MessageFormat.format("Copying Beacon {0}-{1} status", beacon.getMajor(), beacon.getMinor()));
		this.accuracy = beacon.accuracy;
		this.proximities = beacon.proximities;
		this.lastAverageProximity = beacon.lastAverageProximity;
		for (BeaconRule rule1 : this.getRules()) {
			for (BeaconRule rule2 : beacon.getRules()) {
				if (rule2.equals(rule1)) {
					rule1.copy(rule2);
				}
			}
		}
	}

	/**
	 * Compares station_id only; this overloads equals rather than overriding equals(Object).
	 */
	public boolean equals(Beacon object) {
		return this.getId() == object.getId();
	}

	private ArrayList<Integer> getProximities() {
		if (this.proximities == null) {
			this.proximities = new ArrayList<>();
		}
		return this.proximities;
	}

	/**
	 * Handles only this class's fields; JTObject's own writeObject stores the JSON data before
	 * them. readObject must read the same four values in this order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(rules);
		out.writeObject(proximities);
		out.writeInt(lastAverageProximity);
		out.writeDouble(accuracy);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		rules = (ArrayList<BeaconRule>) in.readObject();
		proximities = (ArrayList<Integer>) in.readObject();
		lastAverageProximity = in.readInt();
		accuracy = in.readDouble();
	}
}
