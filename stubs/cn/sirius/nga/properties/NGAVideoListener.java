// Stand-in for the ad service (see cn.sirius.nga.NGASDKFactory): a video position also hears
// that the video has played.
package cn.sirius.nga.properties;

public interface NGAVideoListener extends NGAdListener {
	void onCompletedAd();
}
