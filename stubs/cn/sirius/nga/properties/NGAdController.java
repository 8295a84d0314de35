// Stand-in for the ad service (see cn.sirius.nga.NGASDKFactory): one loaded ad.
package cn.sirius.nga.properties;

public interface NGAdController {
	/** True from ready until shown or destroyed. */
	boolean hasCacheAd();

	void showAd();

	void closeAd();

	/** Stops what the shown ad has pending, such as a video's completion. */
	void cancelAd();

	void destroyAd();
}
