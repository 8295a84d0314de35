/*
 * Connects the IAP category to the dispatcher. RegisterProtocol stores an implementation by name
 * in a shared ProtocolReceiver, which registers itself under the "IAP" tag. Each incoming message
 * is routed by its "proto" property and then switched on its name; asynchronous names call
 * Receive_ methods, and the synchronous GetSDKId returns the implementation's message as the
 * reply. Send_ methods post their key and value pairs to Unity at once, while Ret_ methods only
 * build a message for an implementation to return.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

/**
 * The IAP protocol: Unity's messages tagged "IAP" become Receive_ calls on the registered
 * implementation, and its Send_ calls become messages to Unity.
 */
public class IAPProtocol {
	public enum IAPSDKEnum {
		UCIAPSDKInfo
	}

	public enum IAPProviderType {
		UC
	}

	/**
	 * Values are ordinals, so SUCCESS is 0 and PurchaseFailed is 1; reordering the constants
	 * changes what Unity receives.
	 */
	public enum CISIAPRetCode {
		SUCCESS, PurchaseFailed;

		public int getValue() {
			return ordinal();
		}
	}

	public static class PurchaseRequest {
		public String cisOrderID;
		public double price;
		public HashMap extra;
	}

	public static class TransactionInfo {
		public PurchaseRequest purchaseRequest;
		public IAPProviderType ptype;
	}

	public interface IIAPProtocol {
		void Receive_SDKInit(HashMap map, Defines.ProtocolCategory category);

		CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);

		void Receive_PurchaseProduct(PurchaseRequest req);

		void Receive_RestorePurchase();

		void Receive_ConfirmPurchase(TransactionInfo trans);
	}

	private static final ProtocolReceiver<IIAPProtocol> s_receiver = new ProtocolReceiver<IIAPProtocol>(Defines.ProtocolCategory.IAP.toString()) {
		@Override
		void handle(IIAPProtocol impl, String name, CISApiDispatcher.CISApiMessage msg) {
			// Any name not listed is ignored without a log.
			switch (name) {
				case "SDKInit":
					impl.Receive_SDKInit(msg.properties, Defines.ProtocolCategory.IAP);
					break;
				case "PurchaseProduct":
					impl.Receive_PurchaseProduct(request(msg.properties));
					break;
				case "RestorePurchase":
					impl.Receive_RestorePurchase();
					break;
				case "ConfirmPurchase":
					// Only purchaseRequest is filled, so ptype reaches the implementation as null.
					TransactionInfo trans = new TransactionInfo();
					trans.purchaseRequest = request(msg.properties);
					impl.Receive_ConfirmPurchase(trans);
					break;
			}
		}

		@Override
		CISApiDispatcher.CISApiMessage call(IIAPProtocol impl, String name) {
			// Any other synchronous name yields null, which OnUnityCall returns as no reply.
			return name.equals("GetSDKId") ? impl.Receive_GetSDKId(Defines.ProtocolCategory.IAP) : null;
		}
	};

	/** The request's fields as the message carries them; a missing extra becomes empty. */
	private static PurchaseRequest request(HashMap<String, Object> p) {
		PurchaseRequest req = new PurchaseRequest();
		req.cisOrderID = (String) p.get("cisOrderID");
		// Any JSON number is accepted, so {"price":6} gives 6.0; a missing or non-numeric price
		// gives 0.
		req.price = p.get("price") instanceof Number ? ((Number) p.get("price")).doubleValue() : 0;
		// Nested JSON objects arrive as HashMaps from fromJsonValue; anything else, including a
		// missing key, becomes an empty map so implementations never see null.
		req.extra = p.get("extra") instanceof HashMap ? (HashMap) p.get("extra") : new HashMap();
		return req;
	}

	public static void RegisterProtocol(String name, IIAPProtocol impl) {
		s_receiver.register(name, impl);
	}

	public static void Send_SDKInitResult(String sdkId, boolean success, APIError error) {
		// Sent from inside a Receive_ call, the message takes the handled request's id unless
		// SetNextSendMsgId was called; a null error is serialised as JSON null.
		s_receiver.send("SDKInitResult", "sdkId", sdkId, "success", success, "error", error);
	}

	public static CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String sdkId) {
		// Not sent; when returned from Receive_GetSDKId, the dispatcher copies the call's id onto
		// it.
		return s_receiver.message("GetSDKIdRet", "sdkId", sdkId);
	}

	public static void Send_OnPurchaseResult(APIResult<TransactionInfo> result) {
		// The result is serialised through its public fields, with data nested. Sent later from a
		// callback, outside any handled message, it carries a null id unless SetNextSendMsgId was
		// called first.
		s_receiver.send("OnPurchaseResult", "result", result);
	}
}
