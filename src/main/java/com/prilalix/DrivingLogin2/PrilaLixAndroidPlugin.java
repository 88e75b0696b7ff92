/*
 * Bridges an HTML5 revision app running in a WebView to native Android services: it loads pages
 * from bundled assets, substitutes their placeholders and hands them to the WebView on the UI
 * thread. It also talks to the remote API for login, pathways and test modules, downloads question
 * images, and stores pathways, tests and credentials in private files and preferences. Network and
 * asset work runs on background threads and returns through mHandler. Results go back to the
 * JavaScript side by setting callbackResult and then calling
 * PrilaLixDevicePlugin.performCallback(), which reads it. The properties object loaded in the
 * constructor supplies the subject ref, so most methods assume construction finished first.
 */
package com.prilalix.DrivingLogin2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrilaLixAndroidPlugin {
	/**
	 * Prefix for relative request paths; webRequest(sUrl) appends sUrl to it, so
	 * "api_paths.php?..." becomes base + "api_paths.php?...".
	 */
	protected static String base = "https://www.revision.example/a/";
	
	// Data
	protected String activeTest;
	/**
	 * Cached pathway JSON; filled lazily by defaultPathway() from the saved file or the bundled
	 * default, and replaced by setDefaultPathway.
	 */
	protected String defaultPathway;
	/**
	 * Raw pathway JSON from the last successful login, kept until clearLoginPathway() so the page
	 * can read it once.
	 */
	protected String loginPathway;
	
	// JavaScript callback
	protected String callbackResult;
	
	// The plugin properties are stored in a JSONObject, loaded from PrilaLixAppProperties.js
	protected String subject; // basically, the application name
	/**
	 * Parsed app properties; activeSubject, requiresLogin and getAppProperty all read from it.
	 */
	protected JSONObject properties;
	
	/**
	 * Sent as validrequest_sent on every API request built here.
	 */
	protected String key = "API_KEY_PLACEHOLDER";
	/**
	 * At most one progress dialog exists at a time; null means none is showing.
	 */
	protected ProgressDialog activityDialog;
	/**
	 * Also cast to PrilaLix for license checks, so the activity passed in must be of that type.
	 */
	protected Activity context;
	protected WebView webview;
	/**
	 * Page names as passed to loadPageIntoWebView, or "studyroom" while the remote study room is
	 * loaded; lastPage holds the previous value so the app can return to it.
	 */
	protected String currentPage;
	protected String lastPage;
	
	/** This is the handler which will allow this thread to update the user
	 *  interface of the current activity. */
    final Handler mHandler = new Handler();
    
    /** To allow a page to be started with extra information, it can be specified
     *  when the page is requested and will be picked up by this variable. */
    protected String startupArg;
    
    /** Whether the user cancelled the pathway selection, and whether a pathway
     *  has been chosen. */
    protected boolean cancelledPathwayChoice;
    /**
     * Set once a saved pathway file is found or a pathway is saved; requiresInitialPathway and
     * demoMode depend on it.
     */
    protected boolean haveChosenPathway;
    
    /** This is a string which identifies which text categories to retrieve for
     *  a random test. */
    protected String randomTestUnit;
    
    /** We will use a REGEX to change the paths of images stored locally. This is the regular
     *  expression used. */
    protected Pattern htmlImageReplace;
    
    /** Constructor
     * @param theContext
     * @param theWebview
     */
    public PrilaLixAndroidPlugin(Activity theContext,WebView theWebview) {
    	// The Handler created at field initialisation binds to the looper of the constructing
    	// thread, so the plugin must be constructed on the UI thread for posted runnables to touch
    	// the WebView.
    	context = theContext;
    	webview = theWebview;
    	
    	// Matches any root-relative src attribute, regardless of case, for prepareHTML.
    	htmlImageReplace = Pattern.compile("src=\"/",Pattern.CASE_INSENSITIVE);
    	
    	// Now do some figuring out to load the configuration for the subject. First, make a guess of the subject name (i.e. app name)
    	// based on the application package name
    	subject = replace("com.prilalix.DrivingLogin2","com.prilalix.","");
    	
    	// The package ref "com.prilalix.DrivingLogin2" becomes "DrivingLogin2" after the prefix is
    	// removed; only a bare "prilalix" result falls back to "Maths".
    	if (subject.equals("prilalix"))
    		subject = "Maths"; // default subject
    	
    	// Load just the properties from the assets and parse them into JSONObject
    	subject = subject.toLowerCase();
    	// Traced: "drivinglogin2" becomes "driving-login2" and then "driving-login", giving the
    	// folder PrilaLix-html5/Resources/apps/driving-login/. The "2" replace removes every 2 in
    	// the name, not just a trailing one.
    	subject = replace(subject,"login","-login"); // Hack!
    	subject = replace(subject,"2",""); // Hack!
    	String filename = "PrilaLix-html5/Resources/apps/" + subject + "/PrilaLixAppProperties.js";
    	String json = loadAsset(context,filename);
    	// The asset is a JavaScript call wrapping a JSON object; stripping the call prefix and
    	// every ");" leaves just the object literal for JSONObject.
    	json = replace(json,"PrilaLixDevicePlugin.setAppProperties(",""); // tidy up JSON
    	json = replace(json,");","");

		try {
			// If parsing fails, properties stays null and image preparation is skipped.
			properties = new JSONObject(json);
			
			// Runs only after properties parse, because activeSubject() reads subject_ref from
			// them to pick the image zip.
			prepareImages(activeSubject());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

    	// Captured for the anonymous WebViewClient, whose methods run on the UI thread.
    	final PrilaLixAndroidPlugin plugin = this;
    	webview.setWebViewClient(new WebViewClient() {
    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    			plugin.showActivityDialog();
    			// The study room signals its exit by navigating to about:blank; the check applies
    			// only while currentPage is "studyroom", so other blank loads are ignored.
    			if (url.equals("about:blank") && plugin.currentPage("studyroom"))
    				plugin.exitStudyRoom();
    		}
    		
    		// Every page start shows the dialog and every finish hides it; showActivityDialog
    		// keeps repeated starts from stacking dialogs.
    		public void onPageFinished(WebView view, String url) {
    			plugin.hideActivityDialog();
    		}
    		
    		// Any load error shows a native alert, whose OK also triggers the JavaScript callback.
    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    			plugin.alert("Problem loading this page, please try again later.");
    		}
    	});
    	
    	// Load the saved active test, if any
    	activeTest = loadPrivateFile(context,("activetest.json"));
    }
    
    public String prepareHTML(String html) {
    	Matcher matcher = htmlImageReplace.matcher(html);
    	
    	// Point root-relative image sources at the local image content provider
    	html = matcher.replaceAll("src=\"content://com.prilalix.DrivingLogin2.image/");
    	
    	return html;
    }
    
    /**
     * Idempotent: a second call while a dialog is showing does nothing.
     */
    public void showActivityDialog() {
    	if (activityDialog==null)
    		activityDialog = ProgressDialog.show(context,"","Loading...",true);
    }
    
    /**
     * Resetting the field lets the next showActivityDialog create a fresh dialog.
     */
    public void hideActivityDialog() {
    	if (activityDialog!=null) {
    		activityDialog.dismiss();
    		activityDialog = null;
    	}
    }
    
    public void cancelledPathwaySelection() {
    	cancelledPathwayChoice = true;
    }
    
    public void setStartupArg(String arg) {
    	startupArg = arg;
    }
    
    /**
     * Compares with page as the receiver, so page must be non-null; a null currentPage simply
     * gives false.
     */
    public boolean currentPage(String page) {
    	if (!page.equals(currentPage))
    		return false;
    	else
    		return true;
    }
    
    /**
     * Null-tolerant comparison: two nulls match, and a null page never matches a set lastPage.
     */
    public boolean lastPage(String page) {
    	if (page==null && lastPage==null)
    		return true;
    	else if (page==null)
    		return false;
    	else
    		return page.equals(lastPage);
    } 
    
    /**
     * Clears the startup argument, because showPage(page) passes null as extra_arg.
     */
    public void showLastPage() {
    	showPage(lastPage);
    }
    
    public void showPage(String page) {
    	showPage(page,null);
    }
    
    /** Shows a page based on the name of the page from the html5 folder. The extra_arg is used as the
     *  "startup argument" and can be acquired by the new page by calling randomTestUnit in plugin
     *  if it's a random test.
     * @param page
     * @param extra_arg
     */
    public void showPage(String page,String extra_arg) {
    	// Overwritten on every navigation, so a page can only read the argument set by the request
    	// that loaded it.
    	startupArg = extra_arg;
    	
    	loadPageIntoWebView(page);
    }
    
    public void loadPageIntoWebView(final String page) {
    	// The context must be a PrilaLix activity, otherwise this cast throws.
    	PrilaLix activity = (PrilaLix)context;
    	
    	// Without a valid license, pathway selection goes through the activity's doCheck instead
    	// of loading the page; every other page loads regardless.
    	if ((page.equals("select-pathway.html")) && (!activity.licenseValid())) {
    		activity.doCheck(page);
    	}
    	else {
    		// FlurryAgent logs a page view for each page actually loaded.
    		showActivityDialog();
    		FlurryAgent.onPageView();
    		
    		Thread background = new Thread(new Runnable() {
    			public void run() {
    				// Load in HTML frameworks from pages that support wrapping
    				String skin = subject.replaceFirst("-.*$", "");
    				String html = loadAsset(context,"PrilaLix-html5/" + page);
    				String baseURL = "file:///android_asset/PrilaLix-html5/skins/exams-tutor/" + skin + "/";
    				String javascript = loadAsset(context,"PrilaLix-html5/javascript-includes.html");
    				// The plugin's own JavaScript bridge is placed ahead of the shared includes so
    				// it is defined before they run.
    				javascript = "<script type=\"text/javascript\" src=\"../../../j/PrilaLixAndroidPlugin.js\"></script>\n" + javascript;
        				
			        // Fills the page's placeholder comments; a page without a placeholder is left
			        // unchanged there.
			        html = replace(html,"<!--JAVASCRIPT_INCLUDES-->",javascript);
			        html = replace(html,"<!--BUNDLEURL-->",baseURL);
			        html = replace(html,"<!--SUBJECT-->",subject);
			        
			        // On devices older than Eclair the type attribute is removed, so password
			        // fields become plain text inputs.
			        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			        	// Older devices: drop the password input type
			        	html = replace(html,"type=\"password\"","");
			        }
			        
			        final String finalHTML = html;
    				
			      // This is a runnable which will allow the WebView to load from the UI thread
			      Runnable mUpdateWebView = new Runnable() {
			          public void run() {
			        	  // Runs on the UI thread via mHandler; the base URL lets the page's
			        	  // relative links resolve against the skin folder inside the assets.
			        	  webview.loadDataWithBaseURL(baseURL,finalHTML,"text/html","UTF-8",null);
			          }
			      };
			      
			      mHandler.post(mUpdateWebView);
			      
			      Log.v("PLUGIN","Loaded HTML from " + page);
			      // The page names change on the background thread after the load is posted, so
			      // for a short time they may not match what the WebView shows.
			      lastPage = currentPage;
			      currentPage = page;
			}
    		});
    		
    		background.start();
		}
    }
    
    /**
     * An empty unit ref is treated as no argument, so randomTestUnit() returns null rather than
     * "".
     */
    public void showRandomTestChoice(String unit_ref) {
    	// Revert to "null" if it didn't actually get set properly.
    	showPage("choose-random-test.html",(unit_ref==null || unit_ref.equals("")) ? null : unit_ref);
    }
    
    public String randomTestUnit() {
    	return startupArg;
    }
    
    /** Returns the JSON of the saved active test, if any.
     * @return String
     */
    public String activeTest() {
    	return activeTest;
    }
    
    /**
     * A saved pathway file for the subject takes priority, and finding one marks the pathway as
     * chosen. Otherwise the bundled default is used without setting haveChosenPathway. Either
     * result is cached, so later calls skip file access.
     */
    public String defaultPathway() {
    	if (defaultPathway==null) {
    		defaultPathway = loadPrivateFile(context,("pathway-" + activeSubject() + ".json"));
    		
    		if (defaultPathway!=null)
    			haveChosenPathway = true;
    	}
    	
    	// Load in pathway from user, or if it fails, fetch it from assets
    	if (defaultPathway==null)
    		defaultPathway = loadAsset(context,"pathways/pathway-" + activeSubject() + "-default.json");
    	
    	return defaultPathway;
    }
    
    /** Utility functions that can be called from JavaScript */
    public void log(String message) {
    	Log.v("PLUGIN",message);
    }
    
    /**
     * A malformed string leaves an empty properties object, so later lookups use their defaults
     * instead of failing on null.
     */
    public void setAppProperties(String theProperties) {
    	Log.v("PLUGIN","Trying to set properties as " + theProperties);
    	
		try {
			properties = new JSONObject(theProperties);
		}
		catch (JSONException e) {
			e.printStackTrace();
			properties = new JSONObject(); // failed, but don't crash
		}
    }
    
    public boolean requiresInitialPathway() {
    	// Called for its side effect: it loads any saved pathway and sets haveChosenPathway before
    	// the flag is tested.
    	defaultPathway();
		if (haveChosenPathway || cancelledPathwayChoice)
    		return false;
    	else
    		return true;
    }
    
    public void showPathwayDialog() {
    	if (requiresLogin())
    		showPage("login.html");
    	else
    		showPage("select-pathway.html");
    }
    
    /**
     * Defaults to true when requires_login is missing or not a boolean, so a misconfigured app
     * asks for login.
     */
    public boolean requiresLogin() {
    	boolean loginRequired = true;
    	try {
			loginRequired = properties.getBoolean("requires_login");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return loginRequired;
    }
    
    /**
     * Returned as the text "true" or "false" for the JavaScript side. Demo mode applies when the
     * license is invalid, or when login is required but no pathway has been chosen yet.
     */
    public String demoMode() {
    	String demoMode = "false";
    	
    	if (!((PrilaLix)context).licenseValid())
    		demoMode = "true";
    	else if (requiresLogin() && !haveChosenPathway)
    		demoMode = "true";
    	
    	return demoMode;
    }
    
    public boolean haveChosenPathway() {
    	return haveChosenPathway;
    }
    
    /**
     * Returns "" when nothing has been stored yet; login and requestStudyRoomDetails both write
     * this key.
     */
    public String lastLoginUsername() {
    	// Get the last login information (for StudyRoom access too)
    	SharedPreferences prefs = context.getPreferences(Activity.MODE_PRIVATE);
    	return prefs.getString("lastLoginUsername", "");
    }
    
    public String lastLoginPassword() {
    	// Get the last login information (for StudyRoom access too)
    	SharedPreferences prefs = context.getPreferences(Activity.MODE_PRIVATE);
    	return prefs.getString("lastLoginPassword", "");
    }
    
    // Handles the caching of the username and password internally as well, so there is no
    // need to do that on the HTML5 side.
    public void login(String username,String password) {
    	// Trimmed before saving and sending, so the stored credentials match what was sent.
    	username = username.trim();
    	password = password.trim();
    	
    	// First, save the last login information for StudyRoom access
    	SharedPreferences prefs = context.getPreferences(Activity.MODE_PRIVATE);
		// commit() writes synchronously, so the credentials are stored before the request thread
		// starts.
		SharedPreferences.Editor prefsEditor = prefs.edit();
    	prefsEditor.putString("lastLoginUsername", username);
    	prefsEditor.putString("lastLoginPassword", password);
    	prefsEditor.commit();
    	
    	// Make username and password final for use in another thread
    	final String finalUsername = username;
    	final String finalPassword = password;
    	final PrilaLixAndroidPlugin plugin = this;
    	
    	Thread background = new Thread(new Runnable() {
		 	public void run() {
		 		// Runs on a background thread; both credentials are URL-encoded into the query
		 		// string.
		 		String data = webRequest("api_revisionpathway.php?validrequest_sent=" + key + "&subjectid_sent=" + plugin.activeSubject() + "&username_sent=" + URLEncoder.encode(finalUsername) + "&password_sent=" + URLEncoder.encode(finalPassword));
		 		
		 		// Result code for the callback; stays null when the login succeeded
			    String errorCode = null;
    			// Outcome codes for the page: "500" when the request failed and returned null,
    			// "200" when the body was empty or not JSON. A successful login sends no callback
    			// and navigates instead.
    			if (data==null)
    				errorCode = "500";
    			else {
    				JSONObject result = null;
					try {
						if (data.equals(""))
							result = null;
						else
							result = new JSONObject(data);
					} catch (JSONException e) {
						e.printStackTrace();
						result = null;
					}
    				
    				if (result!=null) {
    					// The same body is kept for loginPathway() and also saved as the default
    					// pathway, which sets haveChosenPathway.
    					loginPathway = data;
    					// Pathway has changed
		    			plugin.setDefaultPathway(data);
		    			// Runs synchronously on this background thread, including the download of
		    			// any missing question images, so navigation waits until the downloads
		    			// end.
		    			plugin.updateTestModules();
		    			
		    			// This is a runnable which will allow the WebView to load from the UI thread
		    			Runnable mUpdatePage = new Runnable() {
		    				public void run() {
		    					plugin.showPage("select-pathway.html");
		    				}
		    			};
		    			  
		    			// Navigation is posted to the UI thread because showPage reaches the
		    			// WebView and the activity.
		    			mHandler.post(mUpdatePage);
    				}
    				else {
    					errorCode = "200";
    				}
    			}
    			
    			// Call back to user with the result
    			if (errorCode!=null)
    				plugin.performCallback(errorCode);
   		 	}
    	});
				
		background.start();
    }
    
    /**
     * Uses the WebView's own history inside the study room; once there is none, it reloads the
     * page that was open before entering.
     */
    public void handleStudyRoomBrowserBack() {
    	if (webview.canGoBack())
    		webview.goBack();
    	else {
	    	currentPage = lastPage; // set back
	    	showPage(currentPage);
    	}
    }
    
    public void enterStudyRoom() {
    	// The property is read unescaped so it has no surrounding quotes. Each "%@" placeholder
    	// becomes "%s" for String.format, so "…?u=%@&p=%@" is filled with the encoded username and
    	// then the password.
    	String url_format = getAppProperty("studyroom_login_url",false).replaceAll("%@", "%s");
    	String url = String.format(url_format, URLEncoder.encode(lastLoginUsername()), URLEncoder.encode(lastLoginPassword()));
    	lastPage = currentPage;
    	// With "studyroom" as the current page, a later about:blank load triggers exitStudyRoom
    	// through the WebViewClient.
    	currentPage = "studyroom"; // marks the study room as the current page
    	showActivityDialog();
    	FlurryAgent.onPageView();
    	
    	webview.loadUrl(url);
    }
    
    public void exitStudyRoom() {
    	// Log out, don't worry about whether it succeeds or not
    	showActivityDialog();
    	// Runs synchronously on the calling thread with the site's cookies attached; the response
    	// is ignored.
    	webRequest("https://www.revision.example/mobi/index.php?action=logout",true,true); // absolute due to URL
    	CookieManager cookieManager = CookieManager.getInstance();
    	// Clearing all cookies ends the study room session before returning to the previous app
    	// page.
    	cookieManager.removeAllCookie();
		
		// The dialog shown above is dismissed when the returned page finishes loading.
		showLastPage();
    }
    
    public String loginPathway() {
    	return loginPathway;
    }
    
    public void clearLoginPathway() {
    	loginPathway = null;
    }
    
    /** Save the pathway to disk. */
    public void setDefaultPathway(String pathway) {
    	// Passing null clears only the in-memory copy; the saved file and haveChosenPathway are
    	// left as they were.
    	defaultPathway = pathway;
    	
    	// Don't update if it's being called to clear the default pathway
    	if (defaultPathway!=null) {
	        // Stored per subject, e.g. subject ref "x" writes pathway-x.json, which
	        // defaultPathway() reads back first.
	        savePrivateFile(context,("pathway-" + activeSubject() + ".json"),defaultPathway);
	        
	        haveChosenPathway = true;
    	}
    }
    
    /** Returns a unique identifier for the device (the Android ID) */
    public String UDID() {
    	// ANDROID_ID can be null on some devices; the fallback keeps the appid parameter non-null.
    	String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    	// We never want this not to be set
    	if (udid==null)
    		udid = "simulator"; // exception case possibly
    	
    	return udid;
    }
    
    /**
     * Request study room details, which will then update the
     * internal username and password.
     */
    public void requestStudyRoomDetails() {
    	log("requesting study room details");
    	showActivityDialog();
    	final PrilaLixAndroidPlugin plugin = this;
    	Thread background = new Thread(new Runnable() {
	    	public void run() {
	    		// Sent with a fixed institute id and the device id; the response is expected to be
	    		// JSON with "username" and "Password" keys.
	    		String url = "api_androidcollege.php?validrequest_sent=" + key + "&subjectid_sent=" + activeSubject() + "&instituteid=49569&appid=" + UDID();
		    	String data = webRequest(url);
		    	String username = null;
		    	String password = null;
		    	// A null response skips parsing. If "Password" is missing, username is already set
		    	// but password stays null, so the attempt is still treated as a failure.
		    	if ((data!="") && (data!=null)) {
			    	JSONObject result = null;
			    	
					try {
						result = new JSONObject(data);
						username = result.getString("username");
						password = result.getString("Password");
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    	}
		    	
		    	// If there was an error, or no college found, both are null.
		    	// If a college was found, both are non-null and are stored in the app.
		    	if ((username!=null) && (password!=null)) {
		    		// Stored under the same keys as login, so enterStudyRoom picks these
		    		// credentials up through lastLoginUsername/lastLoginPassword.
		    		SharedPreferences prefs = context.getPreferences(Activity.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = prefs.edit();
			    	prefsEditor.putString("lastLoginUsername", username);
			    	prefsEditor.putString("lastLoginPassword", password);
			    	prefsEditor.commit();
		    	}
		    	
		    	if ((username!=null) && (password!=null)) {
		    		// Callback with success
		    		Runnable mUpdateWebView = new Runnable() {
				          public void run() {
				        	  plugin.enterStudyRoom();
				          }
				      };
					      
				      // enterStudyRoom is posted because it loads a URL into the WebView, which
				      // must happen on the UI thread.
				      mHandler.post(mUpdateWebView);
		    	}
		    	else {
		    		// Callback with failure
		    		Runnable mUpdateWebView = new Runnable() {
				          public void run() {
				        	  // The failure path must hide the dialog itself, since no page load
				        	  // will follow to dismiss it.
				        	  plugin.hideActivityDialog();
				        	  plugin.alert("There was a problem accessing the StudyRoom, please try again later.");
				          }
				      };
					      
				      mHandler.post(mUpdateWebView);
		    	}
	    	}
    	});
    	
    	background.start();
    }
    
    /** Just returns the ref (not full pathway) of active subject */
    public String activeSubject() {
    	// optString gives "" when subject_ref is absent, which then appears in file names and
    	// request parameters.
    	return properties.optString("subject_ref");
    }
    
    public void setActiveTest(String test) {
    	activeTest = test;
    	// Persisted so the constructor can restore the active test on the next launch.
    	savePrivateFile(context,"activetest.json",activeTest);
    }
    
    /** Just calls the API, returns raw data
     * @return
     */
    public String loadPathways() {
    	return webRequest("api_paths.php?validrequest_sent=" + key + "&subjectid_sent=" + activeSubject());
    }
    
    /** Downloads the test modules, saves them and fetches any missing images. */
    public void updateTestModules() {
    	// Runs the request on the calling thread; login calls this from its background thread.
    	String url = "api_tests.php?validrequest_sent=" + key + "&subjectid_sent=" + activeSubject();
    	String data = webRequest(url);
    	JSONObject result = null;
    	if (data!=null) {
			try {
				result = new JSONObject(data);
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
    	}
    	
    	// Only a body that parses as JSON replaces the saved modules, so a failed or truncated
    	// download keeps the previous file.
    	if (result!=null) {
    		// Only save it if it's a complete file (or at least assume it is!)
    		savePrivateFile(context,"subject-" + activeSubject() + ".testmodule",data);
    		// Now parse it!
    		parseTestModules(result);
    	}
    }
    
    /**
     * Rescans the saved or bundled modules for missing images without downloading the modules
     * again.
     */
    public void testParseTestModules() {
    	// Now parse it!
    	String testModules = getTestModules();
    	JSONObject result = null;
    	try {
			result = new JSONObject(testModules);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	if (result!=null)
    		parseTestModules(result);
    }
    
    /** Walks the questions of every test module and downloads the images they reference. */
    public void parseTestModules(JSONObject result) {
    	// Each top-level value must be an array of question objects; the key names are not used
    	// beyond the lookup.
    	Iterator<String> test_refs = result.keys();
    	while (test_refs.hasNext()) {
    		String test_ref = test_refs.next();
    		
    		JSONArray test_content = (JSONArray)result.opt(test_ref);
    		int l = test_content.length();
    		for (int i=0; i<l; i++) {
    			try {
    				JSONObject test_case = test_content.getJSONObject(i);
    				// In each test case, find any image files in the question and answers
    				Iterator<String> keys = test_case.keys();
    				while (keys.hasNext()) {
    					// This local key shadows the API key field inside the loop.
    					String key = keys.next();
    					// Only the question text and the Answer_* fields are scanned for images;
    					// other fields are ignored.
    					if (key.equals("Question") || key.startsWith("Answer_")) {
    						String html = test_case.optString(key);
    						
    						parseHTML(html);
    					}
    				}
    			} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    	}
    }
    
    public void parseHTML(String html) {
    	// Let's parse image files

		Pattern pattern = Pattern.compile("<img[^>]+src=[\"']([^\"'>]+)",Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(html);
		boolean isMatch = matcher.find();
		
		File imagesDir = new File(context.getFilesDir(), "images");
		while (isMatch) {
			// The captured path is resolved under files/images, so "/images/a.png" maps to
			// files/images/images/a.png, the same file that downloadFile writes below.
			File imageFile = new File(context.getFilesDir(), "images" + File.separator + matcher.group(1));
			// Paths that resolve outside the images folder, e.g. through "..", are skipped, and
			// images already on disk are not fetched again.
			if (isInsideFolder(imagesDir, imageFile) && !imageFile.exists()) {
				String imageURL = "http://www.revision.example" + matcher.group(1);
				// Downloads one image at a time on the calling thread; a failure just leaves that
				// image missing so a later scan retries it.
				downloadFile(context,imageURL,"/images" + matcher.group(1));
			}
			
			
			isMatch = matcher.find();
		}
    }
    
    /** Returns the saved test modules, or the bundled ones if none were saved.
     * @return
     */
    public String getTestModules() {
    	// The downloaded modules take priority over the bundled copy; if both are missing the
    	// result is "", which fails to parse in callers.
    	String json = loadPrivateFile(context,"subject-" + activeSubject() + ".testmodule");
    	
    	if (json==null)
    		json = loadAsset(context,"testmodules/" + "subject-" + activeSubject() + ".testmodule");
    	
    	return json;
    }
    
    /** Show a native alert. Callback is triggered when it's closed.
     * @param message
     */
    public void alert(String message) {
    	log("alert: " + message);
    	// Must be called on the UI thread because it builds and shows a dialog.
    	AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    	alertDialog.setTitle("Alert");
    	alertDialog.setMessage(message);
    	
    	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// callbackResult is not changed here, so the JavaScript side reads whatever value
    			// was last set.
    			performCallback();
    	        return;
    	    } });
    	alertDialog.show();
    }
    
    /** Show a native confirm box */
    public void confirm(String message) {
    	log("confirm: " + message);
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so the only way out is one of the two buttons, and each one sets
		// callbackResult before the JavaScript callback runs.
		builder.setMessage(message)
			   .setTitle(R.string.CONFIRM)
		       .setCancelable(false)
		       .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   callbackResult = "true";
		        	   performCallback();
		           }
		       })
		       .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   callbackResult = "false";
		                performCallback();
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    public String downloadPathway(String pathway_ref) {
    	// Returns the raw body, "" for an empty response, or null if the request failed.
    	return webRequest("api_revisionpathway.php?validrequest_sent=" + key + "&path_sent=" + pathway_ref + "&subjectid_sent=" + activeSubject());
    }
    
    /** Reports */
    
    /** Store results and download results    
     */
    public void savePreviousQuestionResult(String testRef, String questionNumber, boolean correct) {
    	// A new database helper is created for every call; nothing is cached between calls.
    	PrilaLixDB db = new PrilaLixDB(context);
    	db.savePreviousQuestionResult(testRef, questionNumber, correct);
    }
    
    public String previousQuestionResult(String testRef, String questionNumber) {
    	PrilaLixDB db = new PrilaLixDB(context);
    	return db.previousQuestionResult(testRef, questionNumber);
    }
    
    /**
     * Expects JSON like {"properties":{"ref":"t1"},"currentScore":7,"currentMaxScore":10}, which
     * is saved as ("t1", 7, 10). Input that fails to parse returns without saving anything.
     */
    public void saveTestResult(String test) {
    	JSONObject jsonTest;
    	JSONObject jsonTestProperties;
		try {
			jsonTest = new JSONObject(test);
			jsonTestProperties = jsonTest.getJSONObject("properties");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
    	PrilaLixDB db = new PrilaLixDB(context);
    	try {
			db.saveTestResult(jsonTestProperties.getString("ref"), jsonTest.getInt("currentScore"), jsonTest.getInt("currentMaxScore"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    public String reportCardEntryForTest(String test_ref) {
    	PrilaLixDB db = new PrilaLixDB(context);
    	// Null when the database has no entry for the test, and JavaScript then receives null.
    	JSONObject reportCardEntry = db.reportCardEntryForTest(test_ref);
    	String jsonString = null;
    	if (reportCardEntry!=null)
    		jsonString = reportCardEntry.toString();
    	return jsonString;
    }
    
    /** Short name for preset arg */
    public String getAppProperty(String name) {
    	return getAppProperty(name,true);
    }
    
   /**
    * With escapes set, strings are returned as quoted JSON literals ready to embed in JavaScript,
    * so abc becomes "abc" with the quotes included. Numbers and booleans are returned via
    * toString, e.g. true as "true". A missing name gives null.
    */
   public String getAppProperty(String name,boolean escapes) {
    	String value = null;
    	try {
			Object o = properties.get(name);
			if (escapes && o instanceof String)
				o = JSONObject.quote((String)o);
			value = o.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			value = null;
		}
    	
    	return value;
    }
    
    /** Stores the result and calls the callback stored in the JavaScript
     *  layer on the UI thread.
     */
    protected void performCallback(String result) {
    	// Set before posting so the JavaScript callback can read the result via callbackResult();
    	// this overload is meant to be called from background threads.
    	callbackResult = result;
    	
    	Runnable mPerformCallback = new Runnable() {
	          public void run() {
	        	  performCallback();
	          }
	      };
	      
	      mHandler.post(mPerformCallback);
    }
    
    /** Calls the JavaScript callback; must be run on the UI thread. */
    protected void performCallback() {
    	// Wrapping the call in void() stops the WebView from replacing the page with the call's
    	// return value.
    	webview.loadUrl("javascript:void(PrilaLixDevicePlugin.performCallback());");
    }
    
    public String callbackResult() {
    	return callbackResult;
    }
    
	/** Unpacks the bundled image zip if the images folder doesn't exist yet, skipping files that are already there. */
    public void prepareImages(String subjectRef) {
    	// The zip is unpacked only while the images folder is missing. Once the folder exists,
    	// even after a partial extraction, this never runs again.
    	File imagesPath = new File(context.getFilesDir(),"images");
    	if (!imagesPath.exists()) {
    		try {
    			final int BUFFER = 2048;
    			AssetManager am = context.getResources().getAssets();
    			
    	        // Opened before the folder is created, so a missing zip leaves no folder behind
    	        // and the next launch tries again.
    	        InputStream instream = am.open("testmodules/images-" + subjectRef + ".zip");
    			ZipInputStream in = new ZipInputStream(instream);
                ZipEntry entry;

                imagesPath.mkdirs();

                for (entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {

                        // Entries are resolved under the canonical images path; any whose resolved
                        // path lands outside it are skipped by the check below.
                        String innerFileName = imagesPath.getCanonicalPath() + File.separator + entry.getName();
                        log ("Extracting: " + entry.getName() + " to " + innerFileName);

                        File innerFile = new File(innerFileName);

                        if (!isInsideFolder(imagesPath, innerFile))
                                continue;

                        // Files already on disk are kept and not overwritten.
                        if (!innerFile.exists()) {
                                if (!entry.isDirectory()) {
                                        FileOutputStream fos = new FileOutputStream(innerFileName);
                                        BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);
                                        int count;
                                        byte data[] = new byte[BUFFER];
                                        // ZipInputStream.read returns -1 at the end of the current
                                        // entry, so this loop copies exactly one entry.
                                        while ((count = in.read(data, 0, BUFFER)) != -1) {
                                                bos.write(data, 0, count);
                                        }
                                        bos.flush();
                                        bos.close();
                                } else {
                                        innerFile.mkdirs();
                                }

                                in.closeEntry();
                        }
                }
                in.close();
    		} catch (IOException e1) {
    			e1.printStackTrace();
    		}
    		log("imagesPath=" + imagesPath);
    	}
    }
    
    /** Returns the contents of a full file as a string. */
    static String loadAsset(Activity context,String filePath) {
    	StringBuilder fileContents = new StringBuilder();
    	
    	try {
	    	AssetManager am = context.getResources().getAssets();
	    	
	        // On any IOException the method returns what it has read so far, usually "", and never
	        // null; callers rely on that.
	        InputStream instream = am.open(filePath);
	        if (instream != null) {
	        	// prepare the file for reading
	        	InputStreamReader inputreader = new InputStreamReader(instream);
	        	BufferedReader buffreader = new BufferedReader(inputreader);
	 
	        	char[] chunk = new char[1000];
	        	int numRead = 0;
	        	while ((numRead = buffreader.read(chunk)) >= 0) {
	        	    fileContents.append(new String(chunk, 0, numRead));
	        	}
	        }
	        instream.close();
    	} catch (IOException e) {
    		Log.v("PLUGIN","Exception when loading");
		}
    	
    	return fileContents.toString();
    }
    
    /** Returns the contents of a full file as a string. */
    static String loadPrivateFile(Activity context,String filePath) {
    	StringBuilder fileContents = new StringBuilder();
    	try {
	        // A missing or unreadable file returns null, which callers take to mean nothing was
	        // saved yet.
	        InputStream instream = context.openFileInput(filePath);
	        if (instream != null) {
	        	// prepare the file for reading
	        	InputStreamReader inputreader = new InputStreamReader(instream);
	        	BufferedReader buffreader = new BufferedReader(inputreader);
	 
	        	char[] chunk = new char[1000];
	        	int numRead = 0;
	        	while ((numRead = buffreader.read(chunk)) >= 0) {
	        	    fileContents.append(new String(chunk, 0, numRead));
	        	}
	        }
	        instream.close();
    	} catch (IOException e) {
    		Log.v("PLUGIN","Exception when loading private file: " + filePath);
    		return null;
		}

    	return fileContents.toString();
    }
    
    /** Writes a string to a file in the app's private folder. */
    static boolean savePrivateFile(Activity context,String filePath,String fileContents) {
    	boolean success = false;
    	// Let's write the file inside the app's assigned folder
    	
    	try {
	    	// Paths are relative to the app's files folder; parent folders are created, and an
	    	// existing file is overwritten.
	    	File privateFile = new File(context.getFilesDir(),filePath);
	    	privateFile.getParentFile().mkdirs();

	        FileOutputStream fos = new FileOutputStream(privateFile);
	        // Written with the platform default charset; the boolean result is not checked by the
	        // callers in this class.
	        fos.write(fileContents.getBytes());
	        fos.close();
	        
	        success = true;
    	}
    	catch (IOException e) {
    		Log.v("PLUGIN","Exception when saving private file: " + filePath);
    	}
        
        return success;
    }
    
    /** Whether the file lies within the given folder once its path is resolved. */
    private static boolean isInsideFolder(File folder, File file) {
    	try {
    		// The trailing separator stops a sibling such as images2 from matching images.
    		// Canonical paths resolve "..", so images/../x resolves to x and is rejected.
    		String folderPath = folder.getCanonicalPath() + File.separator;
    		return file.getCanonicalPath().startsWith(folderPath);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    /** Simple literal replace of every occurrence */
    static String replace(String str, String pattern, String replace) {
        int s = 0;
        int e = 0;
        StringBuffer result = new StringBuffer();
        // Literal and case-sensitive, unlike String.replaceAll: replace("a2b2","2","") gives "ab".
        // The pattern must not be empty, because s would never advance.
        while ((e = str.indexOf(pattern, s)) >= 0) {
           result.append(str.substring(s, e));
           result.append(replace);
           s = e+pattern.length();
        }
        result.append(str.substring(s));
        return result.toString();
    }
    
    /** Fetches a URL, returns null on failure
     * 
     * @param sUrl url of file relative to base url
     * @return String
     */
    static String webRequest(String sUrl) {
    	return webRequest(sUrl,false);
    }
    
    /** Download a file from the URL and store it in the file folder of the app.
     *  A partly written file is deleted on failure.
     */
    static boolean downloadFile(Activity context,String sUrl,String filePath) {
    	// filePath is relative to the app's files folder, and its parent folders are created
    	// first.
    	File newFile = new File(context.getFilesDir(), filePath);
    	newFile.getParentFile().mkdirs();
    	
    	boolean success = false;
    	InputStream input = null;
    	OutputStream output = null;
    	try {
    	    URL url = new URL(sUrl);
    	    URLConnection connection = url.openConnection();
    	    // A 20-second connect timeout and a 60-second read timeout apply, so one stalled image
    	    // blocks for at most about that long per phase.
    	    connection.setConnectTimeout(1000*20);
            connection.setReadTimeout(1000*60);
    	    input = connection.getInputStream();
    	    byte[] buffer = new byte[4096];
    	    int n = - 1;
    	    output = new FileOutputStream(newFile);
    	    while ((n = input.read(buffer)) != -1) {
    	        if (n > 0)
    	        	output.write(buffer, 0, n);
    	    }
    	    output.close();
    	    success = true;
    	} catch (Exception ex) {
    	    // Delete the file if it was written incorrectly
    	    if (newFile.exists())
    	    	newFile.delete();
    	} finally {
    		try {
    			if (input!=null)
    				input.close();
    			if (output!=null)
    				output.close();
    		} catch (IOException e) {
    		}
    	}
    	
    	return success;
    }
    
    /** Fetches a URL, returns null on failure
     * 
     * @param sUrl url of file relative to base url (or absolute - add http://)
     * @return String
     */
    static String webRequest(String sUrl,boolean absoluteURL) {
    	return webRequest(sUrl,absoluteURL,false);
    }
    
    /** Fetches a URL, optionally sending the site's cookies; returns null on failure
     * 
     * @param sUrl url of file relative to base url (or absolute - add http://)
     * @return String
     */
    static String webRequest(String sUrl,boolean absoluteURL,boolean addCookies) {
    	// Fetch cookies for this domain, sent only when requested
    	String auth = CookieManager.getInstance().getCookie("https://www.revision.example/");
    	// Cookies for the site are read on every call but attached only when addCookies is set and
    	// some exist.
    	StringBuffer buff = new StringBuffer();
    	HttpURLConnection connection = null;
    	try {
    		URL url;
    		if (absoluteURL)
    			url = new URL(sUrl);
    		else
    			url = new URL(base + sUrl);
    		connection = (HttpURLConnection) url.openConnection();
    		
            if (addCookies) {
            	if (auth!=null) {
            		connection.setRequestProperty("Cookie", auth);
            	}
            }
            
            connection.setConnectTimeout(1000*20);
            connection.setReadTimeout(1000*60);
            // HttpURLConnection throws for error status codes here, so those requests return null;
            // any body returned came with a non-error status.
            InputStream response = connection.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(response),8192);
            char[] chunk = new char[10];
            int numRead;
            // Reads one character per call even though the chunk holds ten; the BufferedReader
            // keeps this from issuing a network read each time.
            while ((numRead = in.read(chunk, 0, 1)) >= 0) {
	        		buff.append(new String(chunk, 0, numRead));
			}
            
            String result = buff.toString();
            // The status code is only logged; it does not change the return value.
            int code = connection.getResponseCode();
            Log.v("HttpRequest", "Request returned status " + code + ", giving " + result.length() + " characters");
            return result;
    	} catch(Exception e) {
    		Log.e("HttpRequest", e.toString());
            return null;
        } finally {
        	// Release the connection, and with it the response stream
        	if (connection!=null)
        		connection.disconnect();
        }
    }

}
