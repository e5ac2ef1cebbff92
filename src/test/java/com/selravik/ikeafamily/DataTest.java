/*
 * Unit tests of the SDK's data classes, built straight from JSON with no server or app;
 * Robolectric supplies Parcel and Intent. Content values are typed by the field type ids of their
 * content type; BeaconRule applies repeat type, repeat number, timeout and valid_to to each
 * proximity change; Beacon smooths proximity reports; Event and Region survive parcels and
 * intents.
 */
package com.selravik.ikeafamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.proximity.ProximityKitNotifier;

import it.zenvebex.zenvebexSDK.data.Beacon;
import it.zenvebex.zenvebexSDK.data.BeaconRule;
import it.zenvebex.zenvebexSDK.data.Content;
import it.zenvebex.zenvebexSDK.data.Event;
import it.zenvebex.zenvebexSDK.data.Payload;
import it.zenvebex.zenvebexSDK.data.Region;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data classes' rules: typed content fields, rule repeat policies, proximity smoothing, parcels. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	@Test
	public void contentFieldsAreTypedByContentType() throws Exception {
		// Reads the same data file that the server serves.
		JSONArray contents = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/sdkserver/data.json")), "UTF-8")).getJSONArray("contents");
		Content offer = new Content(contents.getJSONObject(0));
		Content catalogue = new Content(contents.getJSONObject(1));
		assertEquals("Meatballs", offer.getField("title"));
		// Numbers come back as Double, so a value of 1 reads as 1.0.
		assertEquals(4.95, offer.getField("price"));
		assertTrue(offer.getField("until") instanceof Date);
		assertEquals(new URL("https://www.example.com/offers"), offer.getField("link"));
		assertEquals(new URL("https://www.example.com/catalogue.pdf"), catalogue.getField("file"));
		assertTrue(catalogue.getField("published") instanceof Date);
		assertEquals(1.0, catalogue.getField("featured"));
		assertNull(offer.getField("missing"));
		assertEquals(2, offer.getLinked().get(0).getId());
		// The keys are unquoted, which org.json's lenient parser accepts. Type ids 2, 7 and 14
		// give a URL, the text as is and the text as is; type id 9 with the value 1 gives null.
		Content other = new Content(new JSONObject("{contentType: {fields: [{name: a, type: {id: 2}}, {name: b, type: {id: 7}},"
				+ " {name: c, type: {id: 14}}, {name: d, type: {id: 9}}]}, values: {a: 'http://x/a.png', b: '10:30', c: '<b>x</b>', d: 1}}"));
		assertEquals(new URL("http://x/a.png"), other.getField("a"));
		assertEquals("10:30", other.getField("b"));
		assertEquals("<b>x</b>", other.getField("c"));
		assertNull(other.getField("d"));
	}

	private static BeaconRule rule(String fields) throws Exception {
		// Every test rule has one trigger, from proximity 4 to 2, plus the given fields.
		return new BeaconRule(new JSONObject("{\"id\": 1, \"triggers\": [{\"from\": 4, \"to\": 2}], " + fields + "}"));
	}

	private static String fires(BeaconRule rule, int times) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < times; i++) {
			// Each call is one 4 to 2 change and records y if the rule fired, n if not.
			result.append(rule.shouldTriggerWithChangeInProximity(4, 2) ? 'y' : 'n');
		}
		return result.toString();
	}

	@Test
	public void ruleRepeatPoliciesTimeoutAndValidity() throws Exception {
		// Repeat type 1 fires every time. Type 2 with number 2 fires on every second change. Type
		// 3 with number 2 fires on the second change only. Type 4 never fires. A 60 s timeout
		// blocks a second firing within the test, and a past valid_to blocks every firing.
		assertEquals("yyy", fires(rule("\"repeat_type\": 1"), 3));
		assertEquals("nynyn", fires(rule("\"repeat_type\": 2, \"repeat_number\": 2"), 5));
		assertEquals("nynn", fires(rule("\"repeat_type\": 3, \"repeat_number\": 2"), 4));
		assertEquals("nn", fires(rule("\"repeat_type\": 4"), 2));
		assertEquals("yn", fires(rule("\"repeat_type\": 1, \"timeout\": 60"), 2));
		assertEquals("n", fires(rule("\"repeat_type\": 1, \"valid_to\": \"2000-01-01\""), 1));
		// A change opposite to the trigger's direction never fires.
		assertEquals(false, rule("\"repeat_type\": 1").shouldTriggerWithChangeInProximity(2, 4));
	}

	@Test
	public void proximityChangesOnlyWhenOneValueFillsTheWindow() throws Exception {
		Beacon beacon = new Beacon(new JSONObject("{\"rules\": [{\"id\": 1, \"repeat_type\": 1, \"triggers\": [{\"from\": 4, \"to\": 2}]}]}"));
		// The beacon starts at 4. Four reports of 2 leave it at 4, the fifth moves it to 2, and a
		// single 3 afterwards keeps it at 2: it changes only when the last five reports agree.
		for (int i = 0; i < 4; i++) {
			beacon.addProximity(2);
		}
		assertEquals(4, beacon.getAverageProximity());
		beacon.addProximity(2);
		assertEquals(2, beacon.getAverageProximity());
		beacon.addProximity(3);
		assertEquals(2, beacon.getAverageProximity());
		assertEquals(1, beacon.getTriggeredRules(4, 2).size());
		// No rule has a 2 to 3 trigger, so that change fires nothing.
		assertEquals(0, beacon.getTriggeredRules(2, 3).size());
	}

	@Test
	public void eventCrossesParcelWithPayload() throws Exception {
		Event event = new Event();
		event.ruleId = 11;
		event.actionType = 2;
		event.name = "Entrance";
		event.payload = new Payload(new JSONObject("{\"PDFPath\": \"a.pdf\", \"extra\": \"x\"}"));
		Parcel parcel = Parcel.obtain();
		event.writeToParcel(parcel, 0);
		// Rewinds the parcel before reading; otherwise reading would start past the written data.
		parcel.setDataPosition(0);
		Event copy = Event.CREATOR.createFromParcel(parcel);
		assertEquals(11, copy.ruleId);
		assertEquals(2, copy.actionType);
		assertEquals("Entrance", copy.name);
		assertEquals("a.pdf", copy.payload.PDFPath);
		assertEquals("x", copy.payload.getExtra());
		// A payload without PDFPath leaves the field null.
		assertNull(new Payload(new JSONObject()).PDFPath);
		// A data object in an intent, as the notifications carry it, holds no file descriptors, whatever its hash.
		for (int i = 0; i < 32; i++) {
			assertFalse(new Intent().putExtra("region", (Parcelable) new Region(new JSONObject())).hasFileDescriptors());
		}
		// Lets a ProximityKitNotifier be passed wherever a MonitorNotifier is taken.
		assertTrue(MonitorNotifier.class.isAssignableFrom(ProximityKitNotifier.class));
	}
}
