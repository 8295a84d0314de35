package com.gallaria.mob;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.protocol.SMSProtocol;

/** A phone-number verifier, which CISMobSDK loads by name when the config enables it. */
public interface ISecVerifyInterface {
	interface CISPreVerificationCallBack {
		void OnCallback(APIResult<SMSProtocol.CISSMS_PreVerificationResult> result);
	}

	interface CISRequestVerificationCallBack {
		void OnCallback(APIResult<SMSProtocol.CISSMSVerificationResult> result);
	}

	void preVerify(CISPreVerificationCallBack callback);

	void verify(CISRequestVerificationCallBack callback);
}
