// Stand-in for the ad service (see cn.sirius.nga.NGASDKFactory): what every ad position hears.
package cn.sirius.nga.properties;

public interface NGAdListener {
	void onRequestAd();

	<T extends NGAdController> void onReadyAd(T controller);

	void onShowAd();

	void onClickAd();

	void onCloseAd();

	void onErrorAd(int errCode, String errMsg);
}
