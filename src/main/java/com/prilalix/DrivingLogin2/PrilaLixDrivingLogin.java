/*
 * Adds nothing to PrilaLix, inheriting all its licensing, WebView and back-key behaviour.
 */
package com.prilalix.DrivingLogin2;

public class PrilaLixDrivingLogin extends PrilaLix {
}
