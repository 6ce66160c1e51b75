/*
 * Sends analytics action and state events through the Analytics library, adding the current
 * session's db key under the "com.mk.myc.ibc" context key when a session exists and its key is
 * non-empty. The session is looked up from ServiceLocator on every call, so without a session or
 * key the event goes out with null context data, or with the caller's map unchanged.
 */
package app.analytics;

import android.text.TextUtils;

import app.base.ServiceLocator;
import app.session.AppSession;

import com.adobe.mobile.Analytics;

import java.util.HashMap;

public class AnalyticsTracker {

	private AppSession getSession() {
		return ServiceLocator.get(AppSession.class);
	}

	public void trackAction(String actionName) {
		String dbkey = null;
		HashMap<String, Object> contextData = null;

		AppSession session = getSession();

		// The assignment inside the condition runs only when session is non-null, because &&
		// short-circuits.
		if ((session != null) && (!TextUtils.isEmpty((dbkey = session.getDbKey())))) {
			// dbKey could be null or empty, so check that case here
			contextData = new HashMap<String, Object>();
		    contextData.put("com.mk.myc.ibc", dbkey);
		}

		Analytics.trackAction(actionName, contextData);
	}

	public void trackActionWithData(String actionName, HashMap<String, Object> contextData) {
		AppSession session = getSession();
		if (session != null) {
			String dbKey = session.getDbKey();
			if (!TextUtils.isEmpty(dbKey)) {
				// Callers may pass null; a map is created only when there is a key to add,
				// otherwise the caller's own map is modified in place.
				if (contextData == null) {
					contextData = new HashMap<String, Object>();
				}
				contextData.put("com.mk.myc.ibc", dbKey);
			}
		}
		Analytics.trackAction(actionName, contextData);

	}

	public void trackState(String stateName) {

		String dbkey = null;
		HashMap<String, Object> contextData = null;

		// getSession() is called twice here, so both lookups go to ServiceLocator.
		if ((getSession() != null) && (!TextUtils.isEmpty((dbkey = getSession().getDbKey())))) {
			// dbKey could be null or empty, so check that case here
			contextData = new HashMap<String, Object>();
		    contextData.put("com.mk.myc.ibc", dbkey);
		}

		Analytics.trackState(stateName, contextData);
	}
}
