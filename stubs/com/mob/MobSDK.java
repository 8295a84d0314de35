// Stand-in for the SMS code service's setup, which can't be had here: the stand-in service (see
// cn.smssdk.SMSSDK) needs no setup and no answer to a privacy policy, so both calls do nothing.
package com.mob;

import android.content.Context;

public class MobSDK {
	public static void init(Context context) {
	}

	public static void submitPolicyGrantResult(boolean granted, Object callback) {
	}
}
