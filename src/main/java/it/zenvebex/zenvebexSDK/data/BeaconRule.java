/*
 * Models one beacon rule: proximity transitions (BeaconTrigger), a payload, a validity date range,
 * a cooldown timeout and a repeat policy. shouldTriggerWithChangeInProximity is the entry point.
 * It finds a trigger for the transition, applies the timeout and the date window, records the
 * match in lastTriggered and triggeredCount, then lets the repeat policy decide. That history
 * lives outside the JSON; copy moves it to another rule, and Java serialization stores it next to
 * the JSON data.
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

public class BeaconRule extends JTObject {
    private static final long serialVersionUID = 739999566896270076L;
    public static final Parcelable.Creator<BeaconRule> CREATOR = new Parcelable.Creator<BeaconRule>() {
        @Override
        public BeaconRule createFromParcel(Parcel source) {
            return new BeaconRule(source);
        }

        @Override
        public BeaconRule[] newArray(int size) {
            return new BeaconRule[size];
        }
    };
    private ArrayList<BeaconTrigger> triggers;
    private Payload payload;
    /**
     * Time of the last match that passed the timeout and date checks; null before the first one.
     */
    private Date lastTriggered;
    /**
     * Counts matches that passed the timeout and date checks, whether or not the repeat policy
     * then returned true.
     */
    private int triggeredCount = 0;


    protected BeaconRule(Parcel in) {
        super(in);
    }

    public BeaconRule(JSONObject source) {
        super(source);
    }

    public int getId() {
        return super.getInteger("id");
    }

    public String getTitle() {
        return super.getString("title");
    }

    public String getMessage() {
        return super.getString("message");
    }

    public RepeatType getRepeatType() {
        return RepeatType.fromInt(super.getInteger("repeat_type"));
    }

    public int getRepeatNumber() {
        return super.getInteger("repeat_number");
    }

    public int getActionType() {
        return super.getInteger("action_type");
    }

    /**
     * Read as seconds; a missing value gives 0, so no cooldown applies.
     */
    public int getTimeout() {
        return super.getInteger("timeout");
    }

    public Payload getPayload() {
        if (this.payload == null) {
            this.payload = new Payload(super.getObject("payload"));
        }
        return payload;
    }

    public synchronized ArrayList<BeaconTrigger> getTriggers() {
        if (this.triggers == null) {
            this.triggers = new ArrayList<>();
            JSONArray triggersArray = super.getArray("triggers");
            for (int i = 0; i < triggersArray.length(); i++) {
                this.triggers.add(new BeaconTrigger(triggersArray.optJSONObject(i)));
            }
        }
        return triggers;
    }

    public Date getValidFrom() {
        return super.getDate("valid_from");
    }

    public Date getValidTo() {
        return super.getDate("valid_to");
    }

    public Boolean shouldTriggerWithChangeInProximity(int oldProximity, int currentProximity) {
        BeaconTrigger trigger = this.getTriggerWithChangeInProximity(oldProximity, currentProximity);
        if (trigger != null) {
            Date now = new Date();
            if (lastTriggered != null) {
                // Example: timeout 60 and the previous match 30 s ago gives interval 30, below 60,
                // so false is returned and nothing is recorded; the cooldown is still measured
                // from the earlier match.
                long interval = (now.getTime() - lastTriggered.getTime()) / 1000L;
                if (interval < this.getTimeout()) {
                    return false;
                }
            }
            // getDate parses "yyyy-MM-dd", so each bound is midnight at the start of that day; a
            // missing or unparseable date sets no bound.
            if (this.getValidFrom() != null && this.getValidFrom().after(now)) {
                return false;
            }

            if (this.getValidTo() != null && this.getValidTo().before(now)) {
                return false;
            }
            // Recorded before the repeat check, so a match that the policy then rejects still
            // restarts the cooldown and advances the count.
            lastTriggered = now;
            triggeredCount++;
            switch (this.getRepeatType()) {
                case REPEAT_ALWAYS:
                    return true;
                case REPEAT_EVERYN:
                    // Example with repeat_number 3: counts 1 and 2 give false, 3 and 6 give true.
                    return (triggeredCount % this.getRepeatNumber() == 0);
                case REPEAT_ONLYN:
                    // Example with repeat_number 3: only the third match returns true; the count
                    // keeps rising, so no later match does.
                    return (triggeredCount == this.getRepeatNumber());
            }
        }
        // Reached when no trigger matches, and for REPEAT_NEVER and REPEAT_UNDEFINED, which the
        // switch does not handle.
        return false;
    }

    /**
     * Lets a freshly parsed rule with the same id keep the cooldown and repeat count of the one it
     * replaces; Beacon.copy calls this.
     */
    public void copy(BeaconRule rule) {
        Log.d(MessageFormat.format("Copying BeaconRule {0} status", rule.getId()));
        this.lastTriggered = rule.lastTriggered;
        this.triggeredCount = rule.triggeredCount;
    }

    public boolean equals(BeaconRule object) {
        return this.getId() == object.getId();
    }

    /* Private Scope */
    private BeaconTrigger getTriggerWithChangeInProximity(int oldProximity, int currentProximity) {
        BeaconTrigger toReturn = null;
        for (BeaconTrigger trigger : this.getTriggers()) {
            // The first trigger in "triggers" array order whose from and to both match is used.
            if ((trigger.getFrom() == oldProximity) && (trigger.getTo() == currentProximity)) {
                toReturn = trigger;
                break;
            }
        }
        return toReturn;
    }

    /**
     * Like Beacon, this writes only this class's fields after JTObject's data; readObject must
     * keep the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(triggers);
        out.writeObject(payload);
        out.writeObject(lastTriggered);
        out.writeInt(triggeredCount);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        triggers = (ArrayList<BeaconTrigger>) in.readObject();
        payload = (Payload) in.readObject();
        lastTriggered = (Date) in.readObject();
        triggeredCount = in.readInt();
    }

    public enum RepeatType {
        REPEAT_UNDEFINED, REPEAT_ALWAYS, REPEAT_EVERYN, REPEAT_ONLYN, REPEAT_NEVER;
        /**
         * Any value other than 1 to 4, including 0 from a missing "repeat_type", gives
         * REPEAT_UNDEFINED, which never fires.
         */
        public static final RepeatType fromInt(int value) {
            RepeatType type = REPEAT_UNDEFINED;
            switch (value) {
                case 1:
                    type = REPEAT_ALWAYS;
                    break;
                case 2:
                    type = REPEAT_EVERYN;
                    break;
                case 3:
                    type = REPEAT_ONLYN;
                    break;
                case 4:
                    type = REPEAT_NEVER;
                    break;
            }
            return type;
        }
    }
}
