package com.gallaria.cisframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Plays Unity in the tests: sends its messages and reads what it receives. */
public class Unity {
	private static final String REPLY = CISApiDispatcher.UNITY_OBJECT + "." + CISApiDispatcher.UNITY_METHOD + " ";

	/** The game's activity, created as Android creates it. */
	public static Activity startGame() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Sends a message as Unity does and lets the main looper run. */
	public static void send(String json) {
		CISApiDispatcher.OnUnityMessage(json);
		idle();
	}

	public static JSONObject call(String json) throws JSONException {
		return new JSONObject(CISApiDispatcher.OnUnityCall(json));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** Every message Unity has received, as "Object.Method text". */
	public static List<String> received() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			messages.add(item.msg);
		return messages;
	}

	/** The last reply so named, with or without "tag." before it, that the dispatcher sent to Unity, or null. */
	public static JSONObject reply(String name) throws JSONException {
		JSONObject last = null;
		for (String message : received()) {
			JSONObject json = message.startsWith(REPLY) ? new JSONObject(message.substring(REPLY.length())) : null;
			if (json != null && (json.getString("tag") + "." + json.getString("name")).endsWith(name))
				last = json;
		}
		return last;
	}
}
