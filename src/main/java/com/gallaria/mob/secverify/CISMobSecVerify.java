/*
 * Adapts SecVerify's callbacks to the framework's result types. Each method starts a SecVerify
 * operation on the application context and, when SecVerify answers, turns the operator or token,
 * or the exception, into an APIResult for the caller's callback. CISApplication.onCreate must have
 * run first, because the context comes from getApplication.
 */
package com.gallaria.mob.secverify;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.protocol.SMSProtocol;
import com.gallaria.mob.ISecVerifyInterface;
import com.mob.secverify.SecVerify;

/** Runs phone-number pre-verification and verification through SecVerify. */
public class CISMobSecVerify implements ISecVerifyInterface {
	private static final String TAG = "CISMobSecVerify";

	@Override
	public void preVerify(final CISPreVerificationCallBack callback) {
		SecVerify.preVerify(CISApplication.getApplication(), new SecVerify.Callback() {
			@Override
			public void onResult(String operator, Exception error) {
				// An error takes precedence, and the operator is not used in that case.
				if (error != null) {
					CISApplication.LogE(TAG, "preVerify failed: " + error.getMessage());
					callback.OnCallback(APIResult.Error(failure(error)));
					return;
				}
				SMSProtocol.CISSMS_PreVerificationResult ret = new SMSProtocol.CISSMS_PreVerificationResult();
				ret.operator = operator;
				callback.OnCallback(APIResult.Success(ret));
			}
		});
	}

	@Override
	public void verify(final CISRequestVerificationCallBack callback) {
		SecVerify.verify(CISApplication.getApplication(), new SecVerify.Callback() {
			@Override
			public void onResult(String token, Exception error) {
				// Built before the error check so that a failed result still carries the type and
				// provider as its data.
				SMSProtocol.CISSMSVerificationResult ret = new SMSProtocol.CISSMSVerificationResult();
				ret.usedType = SMSProtocol.CISSMSVerifyType.PhoneNumber;
				ret.provider = "mobsecverify";
				if (error != null) {
					ret.errcode = SMSProtocol.CISSMSRetCode.ER_SMS_SEND_FAIL;
					// The result has success false, with data whose errcode is ER_SMS_SEND_FAIL
					// and whose token stays null.
					callback.OnCallback(APIResult.Error(failure(error), ret));
					return;
				}
				ret.errcode = SMSProtocol.CISSMSRetCode.SUCCESS;
				ret.token = token;
				callback.OnCallback(APIResult.Success(ret));
			}
		});
	}

	private static APIError failure(Exception error) {
		int code = SMSProtocol.CISSMSRetCode.ER_SMS_SEND_FAIL.getValue();
		// Both code and sdkCode are ER_SMS_SEND_FAIL's ordinal, 1; only the exception's message is
		// kept, and that message may be null.
		return APIError.create(code, error.getMessage(), code);
	}
}
