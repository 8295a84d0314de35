// Stand-in for the SMS code service's setup, which can't be had here: it keeps the application
// context and the user's answer to the privacy policy.
package com.mob;

import android.content.Context;

public class MobSDK {
	private static Context s_context;
	private static boolean s_policyGranted;

	public static void init(Context context) {
		s_context = context.getApplicationContext();
	}

	public static void submitPolicyGrantResult(boolean granted, Object callback) {
		s_policyGranted = granted;
	}
}
