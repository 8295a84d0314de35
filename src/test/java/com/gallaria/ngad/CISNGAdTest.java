/*
 * Robolectric tests of the CISNGAd singleton's video and insert ads against the stub ad service.
 * Loads, plays and dialog callbacks happen only when Unity.idle() runs. Each test then compares
 * what reached Unity with the expected list of NGAdManager calls.
 */
package com.gallaria.ngad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.gallaria.cisframework.Unity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CISNGAdTest {
	private CISNGAd ad;

	@Before
	public void startGame() {
		ad = CISNGAd.instance;
		Unity.startGame();
	}

	/**
	 * Each expected entry is "NGAdManager.", the method and a trailing space, and the list must
	 * match what Unity received exactly and in order; with no arguments it asserts that nothing
	 * was received.
	 */
	private static void assertReceived(String... methods) {
		String[] expected = new String[methods.length];
		for (int i = 0; i < methods.length; i++)
			expected[i] = "NGAdManager." + methods[i] + " ";
		assertEquals(Arrays.asList(expected), Unity.received());
	}

	/**
	 * Clicks a button of the newest dialog, then idles so that the callbacks it posts run.
	 */
	private static void tap(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Unity.idle();
	}

	@Test
	public void videoLoadsShowsAndReportsToUnity() {
		ad.InitVideoAd("video-1");
		assertFalse(ad.IsVideoCached());
		Unity.idle();
		assertTrue(ad.IsVideoCached());
		ad.ShowVideoAd();
		// Idling here lets the video's completion run before any tap, which is why onCompleteAd
		// comes ahead of onClickVideoAd in the expected list.
		Unity.idle();
		tap(DialogInterface.BUTTON_POSITIVE);
		tap(DialogInterface.BUTTON_NEGATIVE);
		assertReceived("onShowVideoAd", "onCompleteAd", "onClickVideoAd", "onCloseVideoAd");
		assertFalse(ad.IsVideoCached());
	}

	@Test
	public void videoErrorsReloadAndTellUnityNothing() {
		ad.InitVideoAd("");
		Unity.idle();
		// An empty position makes each load fail, and more than three "start load video" logs show
		// the module loads again after each error.
		long loads = ShadowLog.getLogsForTag("CISNGAd").stream().filter(log -> log.msg.equals("start load video")).count();
		assertTrue(loads > 3);
		assertFalse(ad.IsVideoCached());
		ad.ShowVideoAd();
		assertReceived();
	}

	@Test
	public void insertLoadsShowsAndClosesOnRequest() {
		ad.InitInsertAd("insert-1");
		Unity.idle();
		assertTrue(ad.IsInsertCached());
		ad.ShowInsertAd();
		tap(DialogInterface.BUTTON_POSITIVE);
		// The dialog is taken after the "Open" tap, which leaves the ad open, so that
		// CloseInsertAd has something to close.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ad.CloseInsertAd();
		Unity.idle();
		assertFalse(dialog.isShowing());
		assertReceived("onShowInsertAd", "onClickInsertAd", "onCloseInsertAd");
		assertFalse(ad.IsInsertCached());
	}

	@Test
	public void insertWithoutPositionNeverBecomesCached() {
		ad.InitInsertAd("");
		Unity.idle();
		assertFalse(ad.IsInsertCached());
		ad.ShowInsertAd();
		assertReceived();
	}
}
