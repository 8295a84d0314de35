// Stand-in for the ad service (see cn.sirius.nga.NGASDKFactory): what one ad position loads.
package cn.sirius.nga.properties;

import android.app.Activity;

public class NGAdProperties {
	public final Activity activity;
	public final String appId;
	public final String posId;
	public NGAdListener listener;

	public NGAdProperties(Activity activity, String appId, String posId) {
		this.activity = activity;
		this.appId = appId;
		this.posId = posId;
	}

	public void setListener(NGAdListener listener) {
		this.listener = listener;
	}
}
