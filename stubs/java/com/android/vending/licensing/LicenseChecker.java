// Stand-in for the Licence Verification Library (not served by any registry):
// only the members PrilaLix calls. See README.md, Stand-ins.
package com.android.vending.licensing;

import android.content.Context;

/** Asks the licence server; the stand-in's server always refuses. */
public class LicenseChecker {
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	public void onDestroy() {
	}
}
