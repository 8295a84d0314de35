package com.gallaria.cisframework;

import android.app.Activity;
import android.app.Application;

/**
 * A module named in the config: CISApplication creates it, calls onCreate and forwards the
 * activity lifecycle to it.
 */
public interface ICIScustomSDK {
	void onCreate(Application application);

	void onActivityCreated(Activity activity);

	void onActivityStarted(Activity activity);

	void onActivityResumed(Activity activity);

	void onActivityPaused(Activity activity);

	void onActivityStopped(Activity activity);

	void onActivityDestroyed(Activity activity);
}
