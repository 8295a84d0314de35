// Stand-in for the ad service (see cn.sirius.nga.NGASDKFactory).
package cn.sirius.nga.properties;

public interface NGAVideoController extends NGAdController {
}
