/*
 * Stand-in for a third-party start-up hook that the Application calls (errors swallowed). The real
 * library is not available; nothing else in the app depends on it, so it does nothing.
 */
package lib.services.base.common.startup;

import android.content.Context;

public class ServicesInitializer {

	public static void initialize(Context context) {
	}
}
