package com.gallaria.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Unity;
import com.gallaria.ngad.CISNGAd;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: Robolectric starts the app from the manifest, the game's activity is
 * created, then each line of the calls file (-Dcalls, else example/unity-calls.txt) is done, and
 * what Unity receives and the errors that the modules log are printed. A line is a JSON message for CISApiDispatcher.OnUnityMessage,
 * "call" and a JSON message for OnUnityCall, or "ad" and a public method of CISNGAd.instance
 * with its argument (a space at the end gives an empty one). The player and the phone have two more: "tap positive" or "tap negative" on
 * the dialog on screen, and "sim" with the SIM operator the phone reports.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		Activity activity = Unity.startGame();
		int printed = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/unity-calls.txt")))) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			String[] words = line.split(" ", -1);
			Object returned = null;
			if (words[0].equals("call")) {
				returned = CISApiDispatcher.OnUnityCall(words[1]);
			} else if (words[0].equals("ad")) {
				returned = words.length == 2 ? CISNGAd.class.getMethod(words[1]).invoke(CISNGAd.instance)
						: CISNGAd.class.getMethod(words[1], String.class).invoke(CISNGAd.instance, words[2]);
			} else if (words[0].equals("tap")) {
				int button = words[1].equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
				ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			} else if (words[0].equals("sim")) {
				shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(words[1]);
			} else {
				CISApiDispatcher.OnUnityMessage(line);
			}
			if (returned != null)
				System.out.println("  returns " + returned);
			Unity.idle();
			List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
			for (; printed < logs.size(); printed++) {
				if (logs.get(printed).tag.equals("UnityPlayer"))
					System.out.println("  Unity receives " + logs.get(printed).msg);
				else if (logs.get(printed).msg.contains("error:"))
					System.out.println("  " + logs.get(printed).tag + " logs " + logs.get(printed).msg);
			}
		}
	}
}
