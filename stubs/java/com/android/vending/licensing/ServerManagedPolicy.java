// Stand-in for the Licence Verification Library (not served by any registry):
// only the members PrilaLix calls. See README.md, Stand-ins.
package com.android.vending.licensing;

import android.content.Context;

/** The policy handed to LicenseChecker; the stand-in keeps no licence state. */
public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
