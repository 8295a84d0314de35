/*
 * Robolectric tests that drive the SMS module with JSON messages tagged "SMS" for proto
 * com.gallaria.mob.sms and check the replies that come back. Each test restarts the game through
 * Unity.startGame(). Each test then sends an SDKInit, or leaves it out on purpose, before asking
 * for codes, country lists or phone-number checks. The verify and preVerify helpers send one
 * request and check that the reply carries the same id. Only after SDKInit and a pre-verification
 * with a SIM operator set does PhoneNumber verification give a token; before that each step is
 * refused.
 */
package com.gallaria.mob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Unity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CISMobSDKTest {
	/**
	 * The prefix ends with a comma and no closing brace, so each message appends its own name and
	 * fields and closes the object itself.
	 */
	private static final String SMS = "{\"tag\":\"SMS\",\"proto\":\"com.gallaria.mob.sms\",";
	/**
	 * INIT has no id, and its only opening brace is its first character, so replace("{",
	 * "{\"id\":2,") puts the id first, giving {"id":2,"tag":"SMS",...}.
	 */
	private static final String INIT = SMS + "\"name\":\"SDKInit\",\"SMS_ID\":\"key\",\"SMS_TOKEN\":\"secret\"}";

	@Before
	public void startGame() {
		Unity.startGame();
	}

	/**
	 * Sends a RequestVerification with language "en" and empty settings, checks that the reply
	 * echoes the id, and returns the reply's "result" object.
	 */
	private static JSONObject verify(long id, String type, String zone, String phone) throws Exception {
		Unity.send(SMS + "\"name\":\"RequestVerification\",\"id\":" + id + ",\"type\":\"" + type + "\",\"zone\":\"" + zone
				+ "\",\"phone\":\"" + phone + "\",\"language\":\"en\",\"settings\":{}}");
		JSONObject reply = Unity.reply("RequestVerificationResult");
		assertEquals(id, reply.getLong("id"));
		return reply.getJSONObject("result");
	}

	private static JSONObject preVerify(long id) throws Exception {
		Unity.send(SMS + "\"name\":\"RequestPNVPreverification\",\"id\":" + id + "}");
		JSONObject reply = Unity.reply("PNVPreVerificationResult");
		assertEquals(id, reply.getLong("id"));
		return reply.getJSONObject("result");
	}

	/**
	 * Sets the SIM operator on the Robolectric shadow of the application's TelephonyManager, which
	 * the SecVerify stub reads when it pre-verifies.
	 */
	private static void setSimOperator(String operator) {
		Context app = CISApplication.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
	}

	@Test
	public void initNeedsBothKeysAndAnswersARepeat() throws Exception {
		// SMS_TOKEN is missing here, so init must report failure.
		Unity.send(SMS + "\"name\":\"SDKInit\",\"id\":1,\"SMS_ID\":\"key\"}");
		assertFalse(Unity.reply("SDKInitResult").getBoolean("success"));
		Unity.send(INIT.replace("{", "{\"id\":2,"));
		JSONObject reply = Unity.reply("SDKInitResult");
		assertTrue(reply.getBoolean("success"));
		assertEquals("MobSMSSDKInfo", reply.getString("sdkId"));
		// A repeat init, with the keys already accepted, must still answer, carrying its own id 3
		// and success.
		Unity.send(INIT.replace("{", "{\"id\":3,"));
		assertEquals(3, Unity.reply("SDKInitResult").getLong("id"));
		assertTrue(Unity.reply("SDKInitResult").getBoolean("success"));
	}

	@Test
	public void sdkIdAndVerifyTypesOfferPhoneNumberOnceEnabled() throws Exception {
		// GetSDKId answers even before any init.
		assertEquals("MobSMSSDKInfo", Unity.call(SMS + "\"name\":\"GetSDKId\",\"id\":1}").getString("sdkId"));
		String types = SMS + "\"name\":\"GetSupportedVerifyType\",\"id\":2}";
		// Before init only SMS is offered; after INIT, PhoneNumber is listed ahead of SMS.
		assertEquals("[\"SMS\"]", Unity.call(types).getJSONArray("types").toString());
		Unity.send(INIT);
		JSONObject reply = Unity.call(types);
		assertEquals(2, reply.getLong("id"));
		assertEquals("[\"PhoneNumber\",\"SMS\"]", reply.getJSONArray("types").toString());
	}

	@Test
	public void countryCodesComeWithTheirZones() throws Exception {
		Unity.send(INIT);
		Unity.send(SMS + "\"name\":\"RefreshSMSCountryCode\",\"id\":4}");
		JSONObject reply = Unity.reply("RefreshSMSCountryCodeResult");
		assertEquals(4, reply.getLong("id"));
		// Each country entry pairs the region with its calling code as a string, such as CN with
		// "86".
		assertTrue(reply.getJSONArray("countries").toString().contains("{\"country\":\"CN\",\"zone\":\"86\"}"));
	}

	@Test
	public void smsCodeMapsProviderStatuses() throws Exception {
		Unity.send(INIT);
		// The first request for this number succeeds, and data echoes the zone and phone.
		JSONObject result = verify(5, "SMS", "86", "13800138000");
		assertTrue(result.getBoolean("success"));
		assertEquals("SUCCESS", result.getJSONObject("data").getString("errcode"));
		assertEquals("86", result.getJSONObject("data").getString("zone"));
		assertEquals("13800138000", result.getJSONObject("data").getString("phone"));

		// The same zone and number again at once, which the stub's one-minute repeat rule refuses
		// with status 467; it comes back as the errcode ER_SMS_FREQUENCY_LIMIT and as sdkCode.
		result = verify(6, "SMS", "86", "13800138000");
		assertEquals("ER_SMS_FREQUENCY_LIMIT", result.getJSONObject("data").getString("errcode"));
		assertEquals(467, result.getJSONObject("error").getInt("sdkCode"));
		// "+86" followed by "123" fails the stub's number check, status 603.
		result = verify(7, "SMS", "86", "123");
		assertFalse(result.getBoolean("success"));
		assertEquals("ER_SMS_INVALID_PHONE_NUMBER", result.getJSONObject("data").getString("errcode"));
		assertEquals(603, result.getJSONObject("error").getInt("sdkCode"));
	}

	@Test
	public void smsCodeIsAnsweredAfterTheActivityIsRecreated() throws Exception {
		Unity.send(INIT);
		// The activity is set up and destroyed between the two inits; a code request after the
		// second init must still get its answer.
		Robolectric.buildActivity(Activity.class).setup().destroy();
		Unity.send(INIT);
		// This number is not requested by any other test, so the stub's per-number repeat rule
		// can't refuse it.
		assertTrue(verify(1, "SMS", "86", "13700137000").getBoolean("success"));
	}

	@Test
	public void preVerificationNeedsSecVerifyAndASimOperator() throws Exception {
		// Before INIT, pre-verification is refused as not enabled.
		assertEquals("SecVerify is not enabled", preVerify(1).getJSONObject("error").getString("message"));
		Unity.send(INIT);
		// After INIT but with no SIM operator set, the stub's pre-verification fails.
		assertFalse(preVerify(2).getBoolean("success"));
		setSimOperator("46000");
		JSONObject result = preVerify(3);
		assertTrue(result.getBoolean("success"));
		assertEquals("46000", result.getJSONObject("data").getString("operator"));
	}

	@Test
	public void phoneNumberVerificationFollowsPreVerification() throws Exception {
		Unity.send(INIT);
		// PhoneNumber verification is refused until a pre-verification has succeeded, and a type
		// the module doesn't know, such as Email, is reported as {Unknown}.
		assertTrue(verify(1, "PhoneNumber", "", "").getJSONObject("error").getString("message").startsWith("PreVerify is required"));
		assertEquals("Verify Type {Unknown} not Supported", verify(2, "Email", "", "").getJSONObject("error").getString("message"));
		setSimOperator("46000");
		preVerify(3);
		JSONObject data = verify(4, "PhoneNumber", "", "").getJSONObject("data");
		assertEquals("PhoneNumber", data.getString("usedType"));
		assertEquals("mobsecverify", data.getString("provider"));
		// The token comes from the SecVerify stub and must not be empty.
		assertFalse(data.getString("token").isEmpty());
	}
}
