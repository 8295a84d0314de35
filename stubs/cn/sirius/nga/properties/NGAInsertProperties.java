// Stand-in for the ad service (see cn.sirius.nga.NGASDKFactory): an insert ad position; the
// stand-in shows it in a dialog, whatever the container.
package cn.sirius.nga.properties;

import android.app.Activity;
import android.view.ViewGroup;

public class NGAInsertProperties extends NGAdProperties {
	public NGAInsertProperties(Activity activity, String appId, String posId, ViewGroup container) {
		super(activity, appId, posId);
	}
}
