// Stand-in for the ad service, which can't be had here (see NGASDKFactory).
package cn.sirius.nga;

import android.app.Activity;

import cn.sirius.nga.properties.NGAdProperties;

import java.util.Map;

public interface NGASDK {
	interface InitCallback {
		void success();

		void fail(Throwable throwable);
	}

	void init(Activity activity, Map<String, Object> params, InitCallback callback);

	void loadAd(NGAdProperties properties);
}
