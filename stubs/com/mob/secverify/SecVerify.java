// Stand-in for the phone-number verification service, which can't be had here: pre-verification
// succeeds only when the device reports a SIM operator, verification answers with a new token.
// Answers come on the main looper.
package com.mob.secverify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class SecVerify {
	public interface Callback {
		/** The value on success, else the error. */
		void onResult(String value, Exception error);
	}

	public static void preVerify(Context context, final Callback callback) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String operator = telephony == null ? null : telephony.getSimOperator();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (TextUtils.isEmpty(operator))
				callback.onResult(null, new IllegalStateException("no SIM operator"));
			else
				callback.onResult(operator, null);
		});
	}

	public static void verify(Context context, final Callback callback) {
		final String token = UUID.randomUUID().toString();
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(token, null));
	}
}
