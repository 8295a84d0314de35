/*
 * Connects the Login category to the dispatcher in the same way as the other protocols.
 * Implementations are registered by name, incoming "Login" messages are routed by their "proto"
 * property and switched on their name, and GetSDKId is the only synchronous call.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

/**
 * The Login protocol: Unity's messages tagged "Login" become Receive_ calls on the registered
 * implementation, and its Send_ calls become messages to Unity.
 */
public class LoginProtocol {
	public enum LoginSDKEnum {
		UCLoginSDKInfo
	}

	/**
	 * Values are ordinals: SUCCESS is 0 and SDK_AUTH_FAILED is 1.
	 */
	public enum CISLoginRetCode {
		SUCCESS, SDK_AUTH_FAILED;

		public int getValue() {
			return ordinal();
		}
	}

	public static class CISLoginUserData {
		public String token;
		/** The provider that issued the token. */
		public String ptype;
	}

	public interface ILoginProtocol {
		void Receive_SDKInit(HashMap map, Defines.ProtocolCategory category);

		CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);

		void Receive_LoginRequest(HashMap options);

		void Receive_Logout();
	}

	private static final ProtocolReceiver<ILoginProtocol> s_receiver = new ProtocolReceiver<ILoginProtocol>(Defines.ProtocolCategory.Login.toString()) {
		@Override
		void handle(ILoginProtocol impl, String name, CISApiDispatcher.CISApiMessage msg) {
			switch (name) {
				case "SDKInit":
					impl.Receive_SDKInit(msg.properties, Defines.ProtocolCategory.Login);
					break;
				case "LoginRequest":
					// options must be a JSON object, which arrives as a HashMap, or be absent,
					// which passes null.
					impl.Receive_LoginRequest((HashMap) msg.properties.get("options"));
					break;
				case "Logout":
					impl.Receive_Logout();
					break;
			}
		}

		@Override
		CISApiDispatcher.CISApiMessage call(ILoginProtocol impl, String name) {
			// Other synchronous names get no reply.
			return name.equals("GetSDKId") ? impl.Receive_GetSDKId(Defines.ProtocolCategory.Login) : null;
		}
	};

	public static void RegisterProtocol(String name, ILoginProtocol impl) {
		s_receiver.register(name, impl);
	}

	public static void Send_SDKInitResult(String sdkId, boolean success, APIError error) {
		// The id follows the dispatcher's rule: the next-send id if set, otherwise the id of the
		// message being handled.
		s_receiver.send("SDKInitResult", "sdkId", sdkId, "success", success, "error", error);
	}

	public static void Send_LoginRequestResult(APIResult<CISLoginUserData> result) {
		// From an asynchronous login callback there is usually no handled message, so the id is
		// null unless SetNextSendMsgId was called beforehand.
		s_receiver.send("LoginRequestResult", "result", result);
	}
}
