/*
 * Holds one recorded event: a type string from the TYPE_ constants, an identifier, a rule id, a
 * payload and the time it was created. Those fields are fixed at construction. Afterwards only the
 * State and the error count change, through setState and incErrorCount. The class itself places no
 * order on State changes.
 */
package it.zenvebex.zenvebexSDK.data;

import java.util.Date;

public class Trace {

    /**
     * The constructor sets STATE_READY; every later change goes through setState.
     */
    public enum State { STATE_READY, STATE_SENDING, STATE_PROCESSED, STATE_ABORTED };

    public static final String TYPE_TRIGGERED_ACTION = "triggered_action";
    public static final String TYPE_TRIGGERED_ACTION_PUSHED = "triggered_action_pushed";
    public static final String TYPE_TRIGGERED_ACTION_PUSH_OPENED = "triggered_action_push_opened";
    public static final String TYPE_TRIGGERED_ACTION_CONSUMED = "triggered_action_consumed";

    public static final String TYPE_REGION_ENTER = "region_enter";
    public static final String TYPE_REGION_EXIT = "region_exit";
    public static final String TYPE_REGION_ENTER_PUSH = "region_enter_push";
    public static final String TYPE_REGION_PUSH_OPENED = "region_push_opened";

    public static final String TYPE_BEACON_IMMEDIATE = "beacon_immediate";
	public static final String TYPE_BEACON_NEAR = "beacon_near";
	public static final String TYPE_BEACON_FAR = "beacon_far";
    public static final String TYPE_BEACON_GONE = "beacon_gone";

	public static final String TYPE_REGION_INSIDE = "region_inside";
	public static final String TYPE_REGION_OUTSIDE = "region_outside";

	private String type;
	private String identifier;
	private Integer ruleId;
	private String payload;
    private Date dt;
    private State state;

    private Integer errorCount;

    public String getType() {
		return type;
	}

	public String getIdentifier() {
		return identifier;
	}

	public Integer getRuleId() {
		return ruleId;
	}
	
	public Date getDt() {
		return dt;
	}
	
	public String getPayload() {
		return payload;
	}

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Integer getErrorCount() {
        return errorCount;
    }

    /**
     * Increments the boxed count by replacing it with a new Integer, starting from the 0 set by
     * the constructor.
     */
    public void incErrorCount() {
        this.errorCount++;
    }

    public Trace(String type, String identifier, Integer ruleId, String payload) {
        this.type = type;
        this.identifier = identifier;
        this.ruleId = ruleId;
        this.payload = payload;
        // Taken at construction, so dt records when the trace was created, not when it was sent.
        dt = new Date();
        errorCount = 0;
        state = State.STATE_READY;
    }
}
