// Stand-in for the ad service, which can't be had here. init needs an activity and an app id; a
// load is ready after a short delay on the main looper, or fails for an empty app or position id
// or before init; show opens a plain dialog: "Open" is the click on the ad, closing it (or
// closeAd) closes the ad, and a video completes once it has played for a while.
package cn.sirius.nga;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.sirius.nga.properties.NGAInsertController;
import cn.sirius.nga.properties.NGAVideoController;
import cn.sirius.nga.properties.NGAVideoListener;
import cn.sirius.nga.properties.NGAdProperties;

import java.util.Map;

public class NGASDKFactory {
	private static final long LOAD_MS = 500;
	private static final long PLAY_MS = 1500;
	private static final int ERROR_NO_AD = 40001;

	private static final NGASDK s_sdk = new NGASDK() {
		private boolean m_inited;

		@Override
		public void init(Activity activity, Map<String, Object> params, InitCallback callback) {
			m_inited = activity != null && !TextUtils.isEmpty((String) params.get("appId"));
			if (m_inited)
				callback.success();
			else
				callback.fail(new IllegalArgumentException("an activity and an app id are needed"));
		}

		@Override
		public void loadAd(final NGAdProperties properties) {
			properties.listener.onRequestAd();
			final boolean ready = m_inited && !TextUtils.isEmpty(properties.appId) && !TextUtils.isEmpty(properties.posId);
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				if (ready)
					properties.listener.onReadyAd(new Controller(properties));
				else
					properties.listener.onErrorAd(ERROR_NO_AD, "no ad for app " + properties.appId + " position " + properties.posId);
			}, LOAD_MS);
		}
	};

	public static NGASDK getNGASDK() {
		return s_sdk;
	}

	private static class Controller implements NGAVideoController, NGAInsertController {
		private final NGAdProperties m_properties;
		private final Handler m_handler = new Handler(Looper.getMainLooper());
		private final Runnable m_completed;
		private boolean m_cached = true;
		private AlertDialog m_dialog;

		Controller(NGAdProperties properties) {
			m_properties = properties;
			m_completed = () -> ((NGAVideoListener) properties.listener).onCompletedAd();
		}

		@Override
		public boolean hasCacheAd() {
			return m_cached;
		}

		@Override
		public void showAd() {
			if (!m_cached)
				return;
			m_cached = false;
			m_dialog = new AlertDialog.Builder(m_properties.activity).setMessage("Ad").setPositiveButton("Open", null)
					.setNegativeButton("Close", null).setOnDismissListener(dialog -> {
						cancelAd();
						m_properties.listener.onCloseAd();
					}).show();
			// Replaces the button's own dismissing, so that a click leaves the ad open.
			m_dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> m_properties.listener.onClickAd());
			m_properties.listener.onShowAd();
			if (m_properties.listener instanceof NGAVideoListener)
				m_handler.postDelayed(m_completed, PLAY_MS);
		}

		@Override
		public void closeAd() {
			if (m_dialog != null)
				m_dialog.dismiss();
		}

		@Override
		public void cancelAd() {
			m_handler.removeCallbacks(m_completed);
		}

		@Override
		public void destroyAd() {
			m_cached = false;
			cancelAd();
		}
	}
}
