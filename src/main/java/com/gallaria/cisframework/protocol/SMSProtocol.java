/*
 * Connects the SMS category to the dispatcher. Implementations are registered by name, and
 * incoming "SMS" messages are routed by their "proto" property. Asynchronous names are turned into
 * typed Receive_ calls, with the verification type parsed from text. Two names, GetSDKId and
 * GetSupportedVerifyType, are answered synchronously with messages built by the Ret_ methods.
 * Results go back to Unity through Send_ methods, each as one message whose properties are
 * serialised recursively.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SMS protocol: Unity's messages tagged "SMS" become Receive_ calls on the registered
 * implementation, and its Send_ calls become messages to Unity.
 */
public class SMSProtocol {
	public enum SMSSDKEnum {
		MobSMSSDKInfo
	}

	/** Unknown stands for a type name that Unity sent and this side does not know. */
	public enum CISSMSVerifyType {
		Unknown, SMS, PhoneNumber
	}

	public enum CISSMSRetCode {
		/**
		 * Values are ordinals: SUCCESS 0, ER_SMS_SEND_FAIL 1, ER_SMS_INVALID_PHONE_NUMBER 2,
		 * ER_SMS_FREQUENCY_LIMIT 3.
		 */
		SUCCESS, ER_SMS_SEND_FAIL, ER_SMS_INVALID_PHONE_NUMBER, ER_SMS_FREQUENCY_LIMIT;

		public int getValue() {
			return ordinal();
		}
	}

	public static class CISSMSVerificationResult {
		public CISSMSRetCode errcode;
		public CISSMSVerifyType usedType;
		public String provider;
		public String zone;
		public String phone;
		/** The token of a phone-number verification. */
		public String token;
	}

	public static class CISSMS_PreVerificationResult {
		public String operator;
	}

	public interface ISMSProtocol {
		void Receive_SDKInit(HashMap map, Defines.ProtocolCategory category);

		CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);

		CISApiDispatcher.CISApiMessage Receive_GetSupportedVerifyType();

		void Receive_RefreshSMSCountryCode();

		void Receive_RequestVerification(CISSMSVerifyType verifyType, String zone, String phone, String language, HashMap settings);

		void Receive_RequestPNVPreverification();
	}

	/**
	 * Created when the class initialises; it joins the dispatcher only on the first
	 * RegisterProtocol call.
	 */
	private static final ProtocolReceiver<ISMSProtocol> s_receiver = new ProtocolReceiver<ISMSProtocol>(Defines.ProtocolCategory.SMS.toString()) {
		@Override
		void handle(ISMSProtocol impl, String name, CISApiDispatcher.CISApiMessage msg) {
			// Holds every property except tag, name and id, including "proto".
			HashMap<String, Object> p = msg.properties;
			switch (name) {
				case "SDKInit":
					impl.Receive_SDKInit(p, Defines.ProtocolCategory.SMS);
					break;
				case "RefreshSMSCountryCode":
					impl.Receive_RefreshSMSCountryCode();
					break;
				case "RequestVerification":
					// The match is an exact, case-sensitive comparison with each constant's name:
					// "PhoneNumber" gives PhoneNumber, while "phone" or a missing type leaves
					// Unknown.
					CISSMSVerifyType type = CISSMSVerifyType.Unknown;
					for (CISSMSVerifyType t : CISSMSVerifyType.values())
						if (t.toString().equals(p.get("type")))
							type = t;
					// zone, phone and language must be strings or absent, and settings must be a
					// JSON object or absent; each absent one is passed as null.
					impl.Receive_RequestVerification(type, (String) p.get("zone"), (String) p.get("phone"),
							(String) p.get("language"), (HashMap) p.get("settings"));
					break;
				case "RequestPNVPreverification":
					impl.Receive_RequestPNVPreverification();
					break;
			}
		}

		@Override
		CISApiDispatcher.CISApiMessage call(ISMSProtocol impl, String name) {
			if (name.equals("GetSDKId"))
				return impl.Receive_GetSDKId(Defines.ProtocolCategory.SMS);
			// Only these two synchronous names get an answer; any other returns null.
			return name.equals("GetSupportedVerifyType") ? impl.Receive_GetSupportedVerifyType() : null;
		}
	};

	public static void RegisterProtocol(String name, ISMSProtocol impl) {
		s_receiver.register(name, impl);
	}

	public static void Send_SDKInitResult(String sdkId, boolean success, APIError error) {
		s_receiver.send("SDKInitResult", "sdkId", sdkId, "success", success, "error", error);
	}

	public static CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String sdkId) {
		return s_receiver.message("GetSDKIdRet", "sdkId", sdkId);
	}

	public static CISApiDispatcher.CISApiMessage Ret_GetSupportedVerifyTypeRet(ArrayList<CISSMSVerifyType> types) {
		// The enum constants are serialised by name, so a list of SMS and PhoneNumber reaches
		// Unity as ["SMS","PhoneNumber"].
		return s_receiver.message("GetSupportedVerifyTypeRet", "types", types);
	}

	public static void Send_RequestVerificationResult(APIResult<CISSMSVerificationResult> result) {
		s_receiver.send("RequestVerificationResult", "result", result);
	}

	public static void Send_RefreshSMSCountryCodeResult(ArrayList<HashMap<String, Object>> countries) {
		// Each country map is converted to a JSON object, with nested maps, lists and enums
		// converted recursively.
		s_receiver.send("RefreshSMSCountryCodeResult", "countries", countries);
	}

	public static void Send_PNVPreVerificationResult(APIResult<CISSMS_PreVerificationResult> result) {
		// Like the other Send_ methods, this goes out at once, with its id taken from the
		// next-send id or from the message being handled.
		s_receiver.send("PNVPreVerificationResult", "result", result);
	}
}
