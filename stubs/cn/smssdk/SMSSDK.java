// Stand-in for the SMS code service, which can't be had here. A code request checks zone and
// number with libphonenumber (invalid: status 603) and refuses a repeat for one number within a
// minute (status 467); the country list is libphonenumber's regions with their calling codes.
// Every registered handler hears each event on the main looper.
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class SMSSDK {
	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;
	public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;

	private static final long REPEAT_WINDOW_MS = 60 * 1000;
	private static final ArrayList<EventHandler> s_handlers = new ArrayList<>();
	private static final HashMap<String, Long> s_lastRequest = new HashMap<>();

	public static void registerEventHandler(EventHandler handler) {
		if (!s_handlers.contains(handler))
			s_handlers.add(handler);
	}

	public static void unregisterEventHandler(EventHandler handler) {
		s_handlers.remove(handler);
	}

	public static void getSupportedCountries() {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		ArrayList<HashMap<String, Object>> countries = new ArrayList<>();
		for (String region : new TreeSet<>(util.getSupportedRegions())) {
			HashMap<String, Object> country = new HashMap<>();
			country.put("country", region);
			country.put("zone", String.valueOf(util.getCountryCodeForRegion(region)));
			countries.add(country);
		}
		post(EVENT_GET_SUPPORTED_COUNTRIES, RESULT_COMPLETE, countries);
	}

	/**
	 * Unlike the real service, which sends the code to the phone by text message, this stub sends
	 * nothing and only posts the outcome to the registered handlers.
	 */
	public static void getVerificationCode(String zone, String phone, String language, Object listener) {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		boolean valid;
		try {
			valid = util.isValidNumber(util.parse("+" + zone + phone, null));
		} catch (NumberParseException e) {
			valid = false;
		}
		String key = zone + " " + phone;
		Long last = s_lastRequest.get(key);
		long now = SystemClock.elapsedRealtime();
		if (!valid) {
			post(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new Throwable("{\"status\":603,\"detail\":\"invalid phone number\"}"));
		} else if (last != null && now - last < REPEAT_WINDOW_MS) {
			post(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new Throwable("{\"status\":467,\"detail\":\"requested within a minute\"}"));
		} else {
			s_lastRequest.put(key, now);
			post(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
		}
	}

	private static void post(final int event, final int result, final Object data) {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (EventHandler handler : new ArrayList<>(s_handlers))
				handler.afterEvent(event, result, data);
		});
	}
}
