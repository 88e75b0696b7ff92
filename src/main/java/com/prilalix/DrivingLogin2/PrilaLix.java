/*
 * Hosts the app's HTML pages in one WebView, gives page scripts a PrilaLixAndroidPlugin object,
 * and gates entry behind a license check. onCreate picks the start page. It loads that page
 * directly when login is required, and otherwise passes it to doCheck, which stores it in
 * postLicenseCheckPage and shows the activity dialog until a license outcome arrives. The inner
 * callback posts each outcome to the UI thread. There, licenseConfirmedValid, licenseInvalid or
 * applicationErrorWithLicenseCheck update licenseValid and previouslyFailedCheck and choose the
 * next page or dialog. onKeyDown and onKeyUp share trackingBackEvent, so the back key moves
 * between pages instead of closing the activity.
 */
package com.prilalix.DrivingLogin2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;

public class PrilaLix extends Activity {
	/**
	 * Intent extra names read in onCreate: KEY_PAGE chooses the first page, and KEY_EXTRA_ARG,
	 * when present, is handed to the plugin as its startup argument.
	 */
	public static final String KEY_EXTRA_ARG = "com.prilalix.DrivingLogin2.extra_arg";
	public static final String KEY_PAGE = "com.prilalix.DrivingLogin2.page";

	/**
	 * Created in onCreate, so it is null before then; onStart checks for null, but the other
	 * handlers assume onCreate has already run.
	 */
	public PrilaLixAndroidPlugin device;
	/**
	 * Built in onCreate and released in onDestroy; every check from doCheck goes through it with
	 * the single shared callback below.
	 */
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;

	/**
	 * Becomes true on an allowed check, when login is required, or on a licensing error once a
	 * pathway exists; while it is false, every onStart starts a new check with index.html as the
	 * follow-up page.
	 */
	protected boolean licenseValid = false;
	/**
	 * Stops doCheck from starting overlapping checks; it is cleared only by licenseCheckFinished,
	 * which every outcome path calls.
	 */
	protected boolean checkingLicense = false;
	/**
	 * Set after a denied or failed check, so that a later success shows a confirmation dialog
	 * instead of silently loading the page.
	 */
	protected boolean previouslyFailedCheck = false;
	/**
	 * Page loaded once a check succeeds; doCheck sets it only when no check is already running.
	 */
	protected String postLicenseCheckPage;
	/**
	 * Set in onKeyDown when a first back press should be handled as page navigation, and consumed
	 * in onKeyUp; any other key clears it.
	 */
	protected boolean trackingBackEvent = false;
	
	public boolean licenseValid() {
		return licenseValid;
	}
	
	public String getSubject() {
		return "";
	}
	
	public String getSubjectRef() {
		return "";
	}
	
	/**
	 * Marks the license valid and ends the check state before choosing a page. After an earlier
	 * failure, a non-cancelable dialog appears, and its button loads the stored page unless the
	 * plugin's lastPage reports question.html, in which case nothing is loaded. Without an earlier
	 * failure, the stored page loads at once.
	 */
	protected void licenseConfirmedValid() {
		licenseValid = true;
		licenseCheckFinished();
		
		if (previouslyFailedCheck) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.LICENSE_CONFIRMED_MESSAGE)
			       .setTitle(R.string.LICENSE_CONFIRMED_TITLE)
			       .setCancelable(false)
			       .setPositiveButton(R.string.LICENSE_CONFIRMED_BUTTON, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   if (!device.lastPage("question.html")) {
			        		    device.loadPageIntoWebView(postLicenseCheckPage);
			        	   }
			        	   dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			device.loadPageIntoWebView(postLicenseCheckPage);
		}
	}

	/**
	 * Clears the pathway choice and records the failure, so a later successful check shows the
	 * confirmation dialog; the dialog's only button returns to index.html.
	 */
	protected void licenseInvalid() {
		device.cancelledPathwaySelection();
		previouslyFailedCheck = true;
		licenseCheckFinished();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.LICENSE_INVALID_MESSAGE)
		       .setTitle(R.string.LICENSE_INVALID_TITLE)
		       .setCancelable(false)
		       .setNegativeButton(R.string.LICENSE_INVALID_CONTINUE, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   PrilaLix.this.device.showPage("index.html");
		               dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Treats a licensing error as a pass when a pathway has already been chosen, keeping
	 * licenseValid true. Otherwise it logs the error to Flurry and clears the pathway choice. It
	 * then resets licenseValid to false so the next onStart checks again, and shows a dialog that
	 * returns to index.html.
	 */
	protected void applicationErrorWithLicenseCheck(String errorDescription) {
		// Set before the branch so the chosen-pathway case keeps it; the other branch sets it back
		// to false.
		licenseValid = true;
		
		boolean chosenPathway = device.haveChosenPathway();
		if (chosenPathway) {
			// A pathway has already been chosen, so treat the error
			// as a success in this situation.
			licenseCheckFinished();
			device.loadPageIntoWebView(postLicenseCheckPage);
		} else {
			licenseCheckFinished();
			
			// write to the Flurry logs...
			FlurryAgent.onError("LICENSING_ERROR", errorDescription, "PrilaLix");
			
			device.cancelledPathwaySelection();
			licenseValid = false;
			previouslyFailedCheck = true;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PROBLEM_VERIFYING_LICENSE_MESSAGE)
			       .setTitle(R.string.PROBLEM_VERIFYING_LICENSE_TITLE)
			       .setCancelable(false)
			       .setPositiveButton(R.string.PROBLEM_VERIFYING_LICENSE_BUTTON, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   PrilaLix.this.device.showPage("index.html");
			        	   dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * All three outcomes call this before any page loads, so the activity dialog is hidden and
	 * doCheck will accept a new check.
	 */
	protected void licenseCheckFinished() {
		device.hideActivityDialog();
		checkingLicense = false;
	}
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Turns off persistent HTTP connections for the whole process through the standard
        // java.net system property.
        System.setProperty("http.keepAlive", "false");    
        
        final WebView webview = new WebView(this);
        
    	// The plugin gets the activity and the WebView; it is created first because the later
    	// setup steps log and route through it.
    	device = new PrilaLixAndroidPlugin(this, webview);
        
        webview.getSettings().setJavaScriptEnabled(true);
        try {
	        // Looked up by reflection, since the method may not exist on every platform version.
	        Method setScrollbarFadingEnabledMethod = webview.getClass().getMethod("setScrollbarFadingEnabled", boolean.class);
	        device.log("mDebug_setScrollbarFadingEnabled" + setScrollbarFadingEnabledMethod);
			if (setScrollbarFadingEnabledMethod != null) {
				setScrollbarFadingEnabledMethod.invoke(webview, true);
			}
        } catch (Exception e) {
        	// Reached when getMethod finds no such method (it throws rather than returning null)
        	// or when invoke fails; setup continues without scrollbar fading.
        	device.log("Failed when trying to find method: " + e);
        }
        
    	webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Exposes the plugin to page JavaScript as the global PrilaLixAndroidPlugin; pages can
        // call it only because JavaScript was enabled above.
        webview.addJavascriptInterface(device, "PrilaLixAndroidPlugin");

        // Read the page to show from the intent
        String pageToShow = getIntent().getStringExtra(PrilaLix.KEY_PAGE);
        if (pageToShow == null) pageToShow = "index.html";
        // Unless the page already is login.html or select-pathway.html, a plugin that still needs
        // a pathway forces a redirect. For example, an intent asking for result.html with no
        // pathway ends on login.html when login is required, and on select-pathway.html otherwise.
        if (!pageToShow.equals("login.html") && !pageToShow.equals("select-pathway.html") && device.requiresInitialPathway()) {
        	// User hasn't chosen a pathway yet, so force a re-route to the
        	// login or select-pathway.html page.
        	if (device.requiresLogin()) {
    	    	pageToShow = "login.html";
    	    } else {
    			pageToShow = "select-pathway.html";
    	    }
        }
        
        String extraArg = getIntent().getStringExtra(PrilaLix.KEY_EXTRA_ARG);
        if (extraArg != null) device.setStartupArg(extraArg);
        
        setContentView(webview);
        
        // Prepare to call out to Google Android Market to check the app's license status
        String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        mLicenseCheckerCallback = new PrilaLixLicenseCheckerCallback();
        mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)),
			                          BASE64_PUBLIC_KEY);  // Your public licensing key
		 
        if (device.requiresLogin()) {
        	// When logging in, the license check is skipped and the
        	// license is treated as valid.
        	licenseValid = true;
			// Loaded directly, with no activity dialog, and postLicenseCheckPage is left unset.
			device.loadPageIntoWebView(pageToShow);
        } else {
	        // Check the license. This will kick off the appropriate
	        // application flow.
	        doCheck(pageToShow);
        }
     }
    
	/**
	 * Starts one asynchronous license check. A call made while a check is running is ignored
	 * entirely, so its postCheckPage is dropped and the first caller's page is the one loaded on
	 * success. The result comes back through PrilaLixLicenseCheckerCallback, and every outcome
	 * ends in licenseCheckFinished.
	 */
	public void doCheck(String postCheckPage) {
		if (!checkingLicense) {
			checkingLicense = true;
			postLicenseCheckPage = postCheckPage;
			device.showActivityDialog();
			mChecker.checkAccess(mLicenseCheckerCallback);
		}
    }
      
	@Override
	public void onStart() {
		super.onStart();
		
		// Start flurry for App Installed event tracking...
		if (device != null) {
			// The Flurry session is keyed by the plugin's flurry_key app property.
			FlurryAgent.onStartSession(this, device.getAppProperty("flurry_key"));		
			
			// If the license hasn't been confirmed yet, then check again
			// since we last did the check...
			if (!licenseValid) {
				// On the first start this does nothing when onCreate's doCheck is still running,
				// because checkingLicense is set. Later starts retry a failed or errored check
				// with index.html as the follow-up page.
				doCheck("index.html");
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// End the flurry session...
		FlurryAgent.onEndSession(this);	
	}
	
	/**
	 * Decides on the first back press whether to intercept it. Only when device.lastPage(null) and
	 * currentPage("index.html") are both true does the press go to default handling, which closes
	 * the activity. Otherwise trackingBackEvent is set and true is returned, so onKeyUp does the
	 * navigation. Repeated back events and other keys go to the superclass and clear tracking.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = true;

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (device.lastPage(null) && device.currentPage("index.html")) {
				// At main menu already.
				trackingBackEvent = false;
				retval = super.onKeyDown(keyCode, event);
			} else {
		        trackingBackEvent = true;
			}
		} else {
			trackingBackEvent = false;
			retval = super.onKeyDown(keyCode, event);
		}
		
		return retval;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    boolean busy = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK && trackingBackEvent) {
	        trackingBackEvent = false;
	        busy = true;
            
	        // Trapped the back button!
	        Log.v("PRILALIX", "Trapped the back button");
            if (device.currentPage("studyroom")) {
            	// If on the StudyRoom page, the user is probably browsing.
            	// Let the back button navigate backwards through their
            	// browsing history.
            	device.handleStudyRoomBrowserBack();
            } else if (device.currentPage("report-card.html") && device.lastPage("result.html")) {
            	device.showPage("result.html");
            } else if (device.currentPage("choose-random-test.html")) {
            	device.showPage("choose-random-test-unit.html");
            } else if (device.currentPage("select-pathway.html") && device.lastPage("login.html")) {
            	device.showPage("login.html");
            } else if (device.currentPage("visit-website.html")) {
            	// On the visit-website.html page, return to the results page.
            	device.showPage("result.html");
            } else if (device.currentPage("question.html")) {
            	// Confirm exit from question.html page
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.CONTINUE_TEST_MESSAGE)
				       .setTitle(R.string.CONFIRM)
				       .setCancelable(false)
				       .setPositiveButton(R.string.CONTINUE_TEST, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // Do nothing.
				           }
				       })
				       .setNegativeButton(R.string.CANCEL_TEST, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   PrilaLix.this.device.showPage("index.html");
				               dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
            } else if (device.currentPage("index.html") && device.lastPage(null)) {
				// At main menu already.
            	busy = false;
		    } else if  (device.currentPage("index.html") && device.lastPage("result.html")) {
		    	device.showPage("result.html");
		    } else if (device.currentPage("login.html") || device.currentPage("select-pathway.html") && !device.lastPage("login.html")) {
		    	device.cancelledPathwaySelection();
		    	device.showPage("index.html");
		    } else if (!device.currentPage("index.html")) {
		    	device.showPage("index.html");
            }
	    }
        
        // Untracked releases and the at-main-menu case go to the default handling, which for the
        // back key closes the activity.
        if (!busy) {
	        trackingBackEvent = false;
	        busy = super.onKeyUp(keyCode, event);
	    }
		
		return busy;
    }
    
	@Override
	protected void onDestroy() {
        super.onDestroy();
        // Releases the checker's connection to the licensing service.
        mChecker.onDestroy();
	}

    // Base64-encoded public licensing key.
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Generate 20 random bytes, and put them here.
	private static final byte[] SALT = new byte []
    {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    /**
     * Created during construction on the UI thread; the callback posts through it because the
     * licensing library may call back on another thread.
     */
    final Handler mHandler = new Handler();
    /**
     * Each method returns early when the activity is finishing, so no dialog is shown on a closing
     * window; otherwise it posts the matching handler to the UI thread.
     */
    private class PrilaLixLicenseCheckerCallback implements LicenseCheckerCallback {

        public void allow() {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            
            Runnable mHandleResponse = new Runnable() {
            	public void run() {
            		licenseConfirmedValid();
            	}
            };
            mHandler.post(mHandleResponse);
        }

        public void dontAllow() {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            
            Runnable mHandleResponse = new Runnable() {
            	public void run() {
            		licenseInvalid();
            	}
            };
            mHandler.post(mHandleResponse);
        }

        public void applicationError(ApplicationErrorCode errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            
            // Describe the error for the error handler.
            final String result = String.format(getString(R.string.application_error), errorCode);
            
            Runnable mHandleResponse = new Runnable() {
            	public void run() {
            		applicationErrorWithLicenseCheck(result);
            	}
            };
            mHandler.post(mHandleResponse);
        }
    }

}
