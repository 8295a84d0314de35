// Stand-in for the UC game SDK's sign-in and billing, which are not rebuilt here. Each event goes,
// on the main looper, to the registered receivers' methods marked @Subscribe(event = N): init
// (1, or 2 for a game id that is not positive), login (4 with a new session id), pay (8 unpaid,
// or 7 with the order once a test's own call set it paid) and exit (a dialog: 15 quit, 16 cancel).
package cn.uc.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class UCGameSdk {
	private static final UCGameSdk s_sdk = new UCGameSdk();
	private static boolean s_paid;

	private final ArrayList<SDKEventReceiver> m_receivers = new ArrayList<>();
	/** Init holds for the application, that is the process, that it was made in. */
	private Application m_initApp;
	private String m_sessionId;

	public static UCGameSdk defaultSdk() {
		return s_sdk;
	}

	/** For tests only: the billing stand-in answers unpaid unless a test sets it paid. */
	public static void setPaidForTest(boolean paid) {
		s_paid = paid;
	}

	public void registerSDKEventReceiver(SDKEventReceiver receiver) {
		if (!m_receivers.contains(receiver))
			m_receivers.add(receiver);
	}

	public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
		m_receivers.remove(receiver);
	}

	public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
		if (activity == null)
			throw new AliLackActivityException();
		ParamInfo info = (ParamInfo) params.get("gameParams");
		if (info != null && info.getGameId() > 0) {
			m_initApp = activity.getApplication();
			fire(1);
		} else {
			fire(2, "bad game id");
		}
	}

	public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		checkInit(activity);
		m_sessionId = UUID.randomUUID().toString();
		fire(4, m_sessionId);
	}

	public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		checkInit(activity);
		m_sessionId = null;
		Log.d("UCGameSdk", "logged out");
	}

	public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		checkInit(activity);
		if (!s_paid) {
			fire(8, "the order was not paid");
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("response", new JSONObject(params).toString());
		fire(7, bundle);
	}

	public void exit(Activity activity, SDKParams params) throws AliLackActivityException {
		if (activity == null)
			throw new AliLackActivityException();
		new AlertDialog.Builder(activity).setMessage("Quit the game?")
				.setPositiveButton("Quit", (dialog, which) -> fire(15, ""))
				.setNegativeButton("Cancel", (dialog, which) -> fire(16, "")).show();
	}

	private void checkInit(Activity activity) throws AliLackActivityException, AliNotInitException {
		if (activity == null)
			throw new AliLackActivityException();
		if (activity.getApplication() != m_initApp)
			throw new AliNotInitException();
	}

	private void fire(final int event, final Object... args) {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (SDKEventReceiver receiver : new ArrayList<>(m_receivers))
				for (Method method : receiver.getClass().getDeclaredMethods()) {
					Subscribe subscribe = method.getAnnotation(Subscribe.class);
					if (subscribe == null || subscribe.event() != event)
						continue;
					try {
						method.setAccessible(true);
						method.invoke(receiver, args);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}
		});
	}
}
