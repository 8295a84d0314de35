package com.gallaria.cisframework;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries messages between Unity and the receivers registered by tag. A message travels as JSON:
 * {"tag", "name", "id", and its properties}. Unity calls OnUnityMessage, handled on the main
 * looper, or OnUnityCall, answered at once; replies reach Unity through UnitySendMessage.
 */
public class CISApiDispatcher {
	private static final String TAG = "CISApiDispatcher";
	/** The Unity object and method that receive every reply. */
	public static final String UNITY_OBJECT = "CISApiDispatcher";
	public static final String UNITY_METHOD = "OnNativeMessage";

	public interface CISApiProtocol {
		/** A synchronous call; the returned message is the reply, or null for none. */
		CISApiMessage processMessageCall(String aTag, CISApiMessage aMsg);

		void processMessage(String name, CISApiMessage msg);
	}

	public static class CISApiMessage {
		public Long MessageId;
		public String tag;
		public String name;
		public final HashMap<String, Object> properties = new HashMap<>();

		public static CISApiMessage create(String tag, String name) {
			CISApiMessage msg = new CISApiMessage();
			msg.tag = tag;
			msg.name = name;
			return msg;
		}

		public void SetMsgId(Long id) {
			MessageId = id;
		}

		public CISApiMessage putProperty(String key, Object value) {
			properties.put(key, value);
			return this;
		}

		public String toJson() {
			JSONObject json = (JSONObject) CISApiDispatcher.toJson(properties);
			try {
				json.put("tag", tag).put("name", name).put("id", MessageId == null ? JSONObject.NULL : MessageId);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return json.toString();
		}

		public static CISApiMessage fromJson(String text) throws JSONException {
			JSONObject json = new JSONObject(text);
			CISApiMessage msg = create(json.optString("tag"), json.optString("name"));
			msg.MessageId = json.has("id") ? json.getLong("id") : null;
			msg.properties.putAll((Map<String, Object>) fromJsonValue(json));
			msg.properties.remove("tag");
			msg.properties.remove("name");
			msg.properties.remove("id");
			return msg;
		}
	}

	private static final HashMap<String, CISApiProtocol> s_receivers = new HashMap<>();
	private static CISApiMessage s_msgCtx;
	private static Long s_nextSendMsgId;

	public static void RegistReceiver(String tag, CISApiProtocol receiver) {
		s_receivers.put(tag, receiver);
	}

	/** The message being handled, or null outside a receiver's call. */
	public static CISApiMessage MsgCtx() {
		return s_msgCtx;
	}

	/** The id that the next SendMessage carries, in place of the handled message's. */
	public static void SetNextSendMsgId(Long id) {
		s_nextSendMsgId = id;
	}

	public static void SendMessage(CISApiMessage msg) {
		if (msg.MessageId == null)
			msg.MessageId = s_nextSendMsgId != null ? s_nextSendMsgId : s_msgCtx != null ? s_msgCtx.MessageId : null;
		s_nextSendMsgId = null;
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, msg.toJson());
	}

	/** Unity's entry: the message is handled on the main looper by the receiver of its tag. */
	public static void OnUnityMessage(final String json) {
		new Handler(Looper.getMainLooper()).post(() -> Handle(json, false));
	}

	/** Unity's synchronous entry: returns the receiver's reply as JSON, or null. */
	public static String OnUnityCall(String json) {
		CISApiMessage reply = Handle(json, true);
		return reply == null ? null : reply.toJson();
	}

	private static CISApiMessage Handle(String json, boolean call) {
		CISApiMessage msg;
		try {
			msg = CISApiMessage.fromJson(json);
		} catch (JSONException e) {
			CISApplication.LogE(TAG, "bad message " + json + ": " + e);
			return null;
		}
		CISApiProtocol receiver = s_receivers.get(msg.tag);
		if (receiver == null) {
			CISApplication.LogE(TAG, "no receiver for tag " + msg.tag);
			return null;
		}
		CISApiMessage outer = s_msgCtx;
		s_msgCtx = msg;
		try {
			if (!call) {
				receiver.processMessage(msg.name, msg);
				return null;
			}
			CISApiMessage reply = receiver.processMessageCall(msg.tag, msg);
			if (reply != null && reply.MessageId == null)
				reply.MessageId = msg.MessageId;
			return reply;
		} finally {
			s_msgCtx = outer;
		}
	}

	/** Enums by name, maps and lists as they are, other objects by their public fields. */
	static Object toJson(Object value) {
		try {
			if (value == null)
				return JSONObject.NULL;
			if (value instanceof Enum)
				return value.toString();
			if (value instanceof Map) {
				JSONObject json = new JSONObject();
				for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
					json.put(String.valueOf(e.getKey()), toJson(e.getValue()));
				return json;
			}
			if (value instanceof Collection) {
				JSONArray json = new JSONArray();
				for (Object v : (Collection<?>) value)
					json.put(toJson(v));
				return json;
			}
			Object plain = JSONObject.wrap(value);
			if (plain != null)
				return plain;
			JSONObject json = new JSONObject();
			for (Field f : value.getClass().getFields())
				if (!Modifier.isStatic(f.getModifiers()))
					json.put(f.getName(), toJson(f.get(value)));
			return json;
		} catch (JSONException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** JSON objects become HashMaps and arrays ArrayLists. */
	static Object fromJsonValue(Object value) {
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<>();
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				map.put(key, fromJsonValue(json.opt(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray json = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<>();
			for (int i = 0; i < json.length(); i++)
				list.add(fromJsonValue(json.opt(i)));
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
