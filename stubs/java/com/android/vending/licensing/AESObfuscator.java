// Stand-in for the Licence Verification Library (not served by any registry):
// only the members PrilaLix calls. See README.md, Stand-ins.
package com.android.vending.licensing;

/** The obfuscator handed to ServerManagedPolicy; the stand-in stores nothing. */
public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
