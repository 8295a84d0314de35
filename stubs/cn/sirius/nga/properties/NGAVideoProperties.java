// Stand-in for the ad service (see cn.sirius.nga.NGASDKFactory): a video ad position.
package cn.sirius.nga.properties;

import android.app.Activity;

public class NGAVideoProperties extends NGAdProperties {
	public NGAVideoProperties(Activity activity, String appId, String posId) {
		super(activity, appId, posId);
	}
}
