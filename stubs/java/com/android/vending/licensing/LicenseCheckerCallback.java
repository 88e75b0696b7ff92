// Stand-in for the Licence Verification Library (not served by any registry):
// only the members PrilaLix calls. See README.md, Stand-ins.
package com.android.vending.licensing;

/** Receives the answer of a licence check. */
public interface LicenseCheckerCallback {
	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);

	/** Errors in the application's use of the library; the stand-in reports none. */
	enum ApplicationErrorCode {
	}
}
