/*
 * Starts the application under Robolectric and drives it as Unity would through the Unity helper.
 * The first test checks module creation from the config, lifecycle forwarding and an SMS round
 * trip. The second checks how reply ids are chosen and that messages the dispatcher cannot route
 * reach Unity as nothing.
 */
package com.gallaria.cisframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gallaria.ngad.CISNGAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CISApplicationTest {
	/**
	 * Each use closes this prefix with a name, an id and properties.
	 */
	private static final String SMS = "{\"tag\":\"SMS\",\"proto\":\"com.gallaria.mob.sms\",";

	@Test
	public void appCreatesConfiguredModulesAndForwardsLifecycle() throws Exception {
		assertTrue(CISApplication.getApplication().getClass() == CISApplication.class);
		assertEquals("1000001", CISApplication.GetConfigData("com.gallaria.ngad.CISNGAd", "APP_ID"));
		CISNGAd ad = CISNGAd.instance;
		// The configured module already exists but is not inited before any activity is created.
		assertFalse(ad.isInited);

		ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
		// The flag turns true only after the activity is set up, which reaches modules through the
		// relayed lifecycle calls.
		assertTrue(ad.isInited);
		assertEquals("com.gallaria.uc", CISApplication.getSharedPrefernce().getString("com.gallaria.sdk.quitgame.proto", null));
		Unity.send(SMS + "\"name\":\"SDKInit\",\"id\":1,\"SMS_ID\":\"k\",\"SMS_TOKEN\":\"t\"}");
		assertTrue(Unity.reply("SDKInitResult").getBoolean("success"));

		game.destroy();
		Unity.send(SMS + "\"name\":\"RequestVerification\",\"id\":2,\"type\":\"SMS\",\"zone\":\"86\",\"phone\":\"13900139000\"}");
		// After the activity is destroyed, the request is expected to produce no
		// RequestVerificationResult.
		assertNull(Unity.reply("RequestVerificationResult"));
	}

	@Test
	public void dispatcherAnswersWithTheRequestIdAndDropsWhatNoReceiverTakes() throws Exception {
		Unity.startGame();
		Unity.send(SMS + "\"name\":\"SDKInit\",\"id\":7,\"SMS_ID\":\"k\",\"SMS_TOKEN\":\"t\"}");
		// The reply carries 7 because SendMessage falls back to the id of the message being
		// handled.
		assertEquals(7, Unity.reply("SDKInitResult").getLong("id"));
		// Handle copies the call's id, 8, onto a reply that has none.
		assertEquals(8, Unity.call(SMS + "\"name\":\"GetSDKId\",\"id\":8}").getLong("id"));

		int before = Unity.received().size();
		Unity.send("not json");
		Unity.send("{\"tag\":\"Nobody\",\"name\":\"SDKInit\",\"id\":9}");
		Unity.send("{\"tag\":\"SMS\",\"proto\":\"unknown\",\"name\":\"SDKInit\",\"id\":10}");
		assertNull(CISApiDispatcher.OnUnityCall("{\"tag\":\"Nobody\",\"name\":\"GetSDKId\"}"));
		// Bad JSON, an unknown tag and an unregistered proto are each only logged, so Unity's
		// received count is unchanged.
		assertEquals(before, Unity.received().size());
	}
}
