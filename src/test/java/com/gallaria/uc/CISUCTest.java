/*
 * Robolectric tests of the UC module's Login and IAP messages for proto com.gallaria.uc, run
 * against the UC SDK stub. Each test works with an activity that is set up before it and destroyed
 * after it. Tests send SDKInit under one tag or both, then check login, logout, purchase and quit
 * answers. Those calls either fail before init or follow what the stub fires.
 */
package com.gallaria.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import cn.uc.gamesdk.UCGameSdk;

import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Unity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CISUCTest {
	private static final String LOGIN = "{\"tag\":\"Login\",\"proto\":\"com.gallaria.uc\",";
	private static final String IAP = "{\"tag\":\"IAP\",\"proto\":\"com.gallaria.uc\",";
	/**
	 * The message ends with "\"id\":", so a test completes it by appending a number and the
	 * closing brace, as in PURCHASE + "2}".
	 */
	private static final String PURCHASE = IAP + "\"name\":\"PurchaseProduct\",\"cisOrderID\":\"order-1\",\"price\":6,"
			+ "\"extra\":{\"product_name\":\"gems\"},\"id\":";

	/**
	 * Kept so that endGame can destroy the activity that startGame set up.
	 */
	private ActivityController<Activity> game;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(Activity.class).setup();
	}

	/** Ends the game as Android does, so that no receiver of this test hears the next one's events. */
	@After
	public void endGame() {
		game.destroy();
	}

	private static JSONObject login(long id) throws Exception {
		Unity.send(LOGIN + "\"name\":\"LoginRequest\",\"options\":{},\"id\":" + id + "}");
		JSONObject reply = Unity.reply("LoginRequestResult");
		assertEquals(id, reply.getLong("id"));
		return reply.getJSONObject("result");
	}

	@Test
	public void initAnswersLoginAndIapAndGivesTheirSdkIds() throws Exception {
		Unity.send(LOGIN + "\"name\":\"SDKInit\",\"id\":1}");
		// The Login init answers as "Login.SDKInitResult", while the IAP init at 288 answers as
		// "SDKInitResult".
		JSONObject reply = Unity.reply("Login.SDKInitResult");
		assertEquals(1, reply.getLong("id"));
		assertTrue(reply.getBoolean("success"));
		Unity.send(IAP + "\"name\":\"SDKInit\",\"id\":2}");
		assertEquals(2, Unity.reply("SDKInitResult").getLong("id"));
		assertEquals("UCIAPSDKInfo", Unity.reply("SDKInitResult").getString("sdkId"));
		assertEquals("UCLoginSDKInfo", Unity.call(LOGIN + "\"name\":\"GetSDKId\",\"id\":3}").getString("sdkId"));
		assertEquals("UCIAPSDKInfo", Unity.call(IAP + "\"name\":\"GetSDKId\",\"id\":4}").getString("sdkId"));
	}

	@Test
	public void loginNeedsInitAndGivesAToken() throws Exception {
		JSONObject result = login(1);
		assertFalse(result.getBoolean("success"));
		// A login before any init fails with error code 1.
		assertEquals(1, result.getJSONObject("error").getInt("code"));
		Unity.send(LOGIN + "\"name\":\"SDKInit\"}");
		JSONObject data = login(2).getJSONObject("data");
		// Login gives ptype "uc" in lower case, while a paid purchase gives "UC".
		assertEquals("uc", data.getString("ptype"));
		assertFalse(data.getString("token").isEmpty());
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		Unity.send(LOGIN + "\"name\":\"SDKInit\"}");
		login(1);
		Unity.send(LOGIN + "\"name\":\"Logout\"}");
		// The logout stub sends no event and only logs "logged out", so the log is the only trace
		// to check.
		assertEquals("logged out", ShadowLog.getLogsForTag("UCGameSdk").get(0).msg);
	}

	@Test
	public void purchaseFailsBeforeInitAndUnpaidAndSucceedsPaid() throws Exception {
		// Before the IAP init, a purchase still gets a reply with its id, here 0.
		Unity.send(PURCHASE + "0}");
		assertEquals(0, Unity.reply("OnPurchaseResult").getLong("id"));
		Unity.send(IAP + "\"name\":\"SDKInit\"}");
		Unity.send(PURCHASE + "1}");
		JSONObject reply = Unity.reply("OnPurchaseResult");
		assertEquals(1, reply.getLong("id"));
		// After init the stub bills unpaid by default and fires event 8, which arrives as sdkCode
		// 8.
		assertEquals(8, reply.getJSONObject("result").getJSONObject("error").getInt("sdkCode"));
		UCGameSdk.setPaidForTest(true);
		try {
			Unity.send(PURCHASE + "2}");
		} finally {
			// The paid flag is static in the stub, so it is reset even if the send throws, keeping
			// later purchases unpaid.
			UCGameSdk.setPaidForTest(false);
		}
		JSONObject result = Unity.reply("OnPurchaseResult").getJSONObject("result");
		assertTrue(result.getBoolean("success"));
		assertEquals("UC", result.getJSONObject("data").getString("ptype"));
		// The paid result echoes the request's cisOrderID inside purchaseRequest.
		assertEquals("order-1", result.getJSONObject("data").getJSONObject("purchaseRequest").getString("cisOrderID"));
	}

	@Test
	public void quitAnswersWhetherThePlayerConfirmed() throws Exception {
		Unity.send(LOGIN + "\"name\":\"SDKInit\"}");
		// The quit message's tag is read from shared preferences, where the Login init has stored
		// it under "com.gallaria.sdk.quitgame.proto".
		String tag = CISApplication.getSharedPrefernce().getString("com.gallaria.sdk.quitgame.proto", null);
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			// The button constant doubles as the message id, so each reply can be matched to the
			// button that was pressed.
			Unity.send("{\"tag\":\"" + tag + "\",\"name\":\"SDKQuitGame\",\"id\":" + button + "}");
			// No SDKQuitGame reply may come until the player answers the quit dialog.
			assertNull(Unity.reply("SDKQuitGame"));
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			Unity.idle();
			JSONObject reply = Unity.reply("SDKQuitGame");
			assertEquals(button, reply.getLong("id"));
			// Quit is true only for the positive button, which the stub turns into event 15; the
			// negative one gives event 16.
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, reply.getBoolean("quit"));
			ShadowLog.clear();
		}
	}
}
