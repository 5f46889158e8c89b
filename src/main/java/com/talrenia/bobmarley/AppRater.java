/*
 * Decides when to ask the user to rate the app and shows that request as a dialog. appLaunched
 * loads counters and dates from the app's private preferences, counts this launch against the
 * installed version code, saves, and then checks the thresholds. When they pass, it probes the
 * network off the UI thread and opens the dialog. Each dialog button records a rating, a refusal
 * or a reminder date and saves again. All state lives in static fields, so appLaunched must run
 * first to set the context that every other method reads.
 */
package com.talrenia.bobmarley;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppRater {
  static SharedPreferences prefs;
  static SharedPreferences.Editor editor;	
	
  /**
   * The prompt needs at least 1 day since first use of this version and at least 3 launches, and
   * after "Later" it waits 2 more days.
   */
  private final static int DAYS_UNTIL_PROMPT = 1;
  private final static int USES_UNTIL_PROMPT = 3;
  private final static int TIME_BEFORE_REMINDING = 2;
  
  /**
   * When true, ratingConditionsHaveBeenMet skips every check and reports true.
   */
  private static final boolean DEBUG = false;

  /**
   * These are the preference keys; dates are stored as epoch milliseconds, with -1 meaning none.
   */
  private static final String APPIRATER_FIRST_USE_DATE = "APPIRATER_FIRST_USE_DATE";
  private static final String APPIRATER_USE_COUNT = "APPIRATER_USE_COUNT";
  private static final String APPIRATER_CURRENT_VERSION = "APPIRATER_CURRENT_VERSION";
  private static final String APPIRATER_RATED_CURRENT_VERSION = "APPIRATER_RATED_CURRENT_VERSION";
  private static final String APPIRATER_DECLINED_TO_RATE = "APPIRATER_DECLINED_TO_RATE";
  private static final String APPIRATER_REMINDER_REQUEST_DATE = "APPIRATER_REMINDER_REQUEST_DATE";

  /**
   * In-memory copy of the stored values; loadSettings fills these fields and saveSettings writes
   * all of them back.
   */
  private static Date mFirstUseDate;
  private static int mUseCount;
  private static int mCurrentVersion;
  private static boolean mRatedCurrentVersion;
  private static boolean mDeclinedToRate;
  private static Date mReminderRequestDate;

  private static Context mContext;

  /**
   * Order matters. Stored values are loaded first so the use count builds on them, and the count
   * is saved before the check. The network request is made only after the rating conditions pass,
   * on a background thread, and the prompt then shows on the UI thread unless the activity is closing.
   */
  public static void appLaunched(final Context mContext) {
	  AppRater.mContext = mContext;
	  loadSettings();
    incrementUseCount();

    if (ratingConditionsHaveBeenMet()){
    	new AsyncTask<Void, Void, Boolean>(){
    	protected Boolean doInBackground(Void... params) {
    		return connectedToNetwork();
    	}
    	protected void onPostExecute(Boolean connected) {
    		// The context is cast to Activity, so appLaunched expects an Activity; the finishing
    		// check keeps the dialog off a screen that is closing.
    		if (connected && !((Activity) mContext).isFinishing()) showRatingAlert(mContext, editor);
    	}}.execute();
    }
  }

  private static void incrementUseCount(){
    // Stays -1 if the package lookup fails, so it differs from any stored real version and
    // triggers the reset branch below.
    int version = -1;

    try {
        PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        version = pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
        // TODO: Handle.
    }

    // Only a stored -1 is adopted here; on a fresh install the field is 0, so that launch goes
    // through the reset branch and starts at a count of 1.
    if(mCurrentVersion == -1){
    	mCurrentVersion = version;
    }
    
    // For the same version, history is kept and this launch is counted; for example, a stored
    // count of 2 becomes 3, which meets the launch threshold.
    if(mCurrentVersion == version){
    	if(mFirstUseDate == null){
    		mFirstUseDate = new Date();	
    	}
    	mUseCount++;
    } else {
    	// A different version code starts a new cycle: first use becomes now, the count becomes 1,
    	// and any earlier rating, refusal and reminder are cleared.
    	mCurrentVersion = version;
    	mFirstUseDate = new Date();
    	mUseCount = 1;
    	mRatedCurrentVersion = false;
    	mDeclinedToRate = false;
    	mReminderRequestDate = null;
    }

    // Saved at once so the count survives even when no dialog follows.
    saveSettings();
  }
  
  /**
   * Reports reachability by fetching a fixed web page: any status below 400 counts as online, and
   * any exception, including having no network, gives false. It is called from doInBackground
   * because the request blocks.
   */
  private static boolean connectedToNetwork(){
  	try {
  	    HttpClient httpclient = new DefaultHttpClient();

  	    HttpGet request = new HttpGet("http://www.google.com/");
  	    HttpResponse result = httpclient.execute(request);
  	    int status = result.getStatusLine().getStatusCode();
  	    httpclient.getConnectionManager().shutdown();

  	    return status < 400;
  	} catch (Exception e) {
  	    return false;
  	}
  }

  /**
   * Runs the tests in order: elapsed days, launch count, refusal, prior rating, then the reminder
   * wait; the first failing test returns false.
   */
  private static boolean ratingConditionsHaveBeenMet(){
    if(DEBUG) return true;

    Date now = new Date();

    // Check if the first use date is at least X days until now.
    long timeSinceFirstLaunch = now.getTime() - mFirstUseDate.getTime();
    // One day in milliseconds times DAYS_UNTIL_PROMPT gives 86,400,000 ms; mFirstUseDate is
    // non-null here because incrementUseCount sets it first.
    long timeUntilRate = 1000L * 60L * 60L * 24L * DAYS_UNTIL_PROMPT;
    if(timeSinceFirstLaunch < timeUntilRate) return false;

    // Check if the use count is at least X.
    if(mUseCount < USES_UNTIL_PROMPT) return false;

    // Check if the user hasn't declined to rate.
    if(mDeclinedToRate) return false;

    // Check if the user already rated the app.
    if(mRatedCurrentVersion) return false;

    // Check if the user asked not to be reminded.
    if(mReminderRequestDate != null) {
      long timeSinceReminderRequest = 
        now.getTime() - mReminderRequestDate.getTime();
      // Two days is 172,800,000 ms, so a reminder set 30 hours ago (108,000,000 ms) still returns
      // false.
      long timeUntilReminder = 1000L * 60L * 60L * 24L * TIME_BEFORE_REMINDING;

      if(timeSinceReminderRequest < timeUntilReminder) return false;
    }

    return true;
  }
  
  /**
   * Each button saves its outcome through saveSettings, which reads the static context, so
   * appLaunched must already have run.
   */
  public static void showRatingAlert(final Context mContext, final SharedPreferences.Editor editor){
    	final AlertDialog popup =  new AlertDialog.Builder(mContext).create();

    	popup.setTitle("Please rate Bob Marley Wp HD");
    	popup.setMessage("If you like this wallpapers, please take a moment to rate it.\n\nThanks for your support!");

    	popup.setIcon(R.drawable.ic_launcher);

    	// Opens the store listing and marks this version rated, so ratingConditionsHaveBeenMet
    	// returns false until the version code changes.
    	popup.setButton2("Ok!", new DialogInterface.OnClickListener(){
    	public void onClick(DialogInterface dialog, int which) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.examplesoft.bobmarley")));
    		mRatedCurrentVersion = true;
    		saveSettings();
    		popup.dismiss();
    	}});

    	popup.setButton("No", new DialogInterface.OnClickListener(){
    	public void onClick(DialogInterface dialog, int which) {
      	// A refusal holds for this version; only a version change clears it.
      	mDeclinedToRate = true;
      	saveSettings();
    		popup.dismiss();
    	}});

    	popup.setButton3("Later", new DialogInterface.OnClickListener(){
    	public void onClick(DialogInterface dialog, int which) {
      	// Records now as the reminder date, which restarts the two-day wait.
      	mReminderRequestDate = new Date();
	      saveSettings();

    		popup.dismiss();
    	}});

    	popup.show();
    }

  //<--------------------------- persistence -------------------------->

  private static void loadSettings(){
    // Values load only when the first-use key exists; on a first run the fields keep their Java
    // defaults of 0, false and null.
    SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);

		if(settings.contains(APPIRATER_FIRST_USE_DATE)){
      long timeStamp = settings.getLong(APPIRATER_FIRST_USE_DATE, -1);
      // -1 means no date, which matches what saveSettings writes for null.
      if(-1 != timeStamp) {
        mFirstUseDate = new Date(timeStamp);
      }
      timeStamp = settings.getLong(APPIRATER_REMINDER_REQUEST_DATE, -1);
      if(-1 != timeStamp) {
        mReminderRequestDate = new Date(timeStamp);
      }
      mUseCount = settings.getInt(APPIRATER_USE_COUNT, 0);
      mCurrentVersion = settings.getInt(APPIRATER_CURRENT_VERSION, 0);
      mRatedCurrentVersion = settings.getBoolean(APPIRATER_RATED_CURRENT_VERSION, false);
      mDeclinedToRate = settings.getBoolean(APPIRATER_DECLINED_TO_RATE, false);
		}
  }

  /**
   * Writes every field in one synchronous commit, turning null dates into -1.
   */
  private static void saveSettings() {
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

    long timeStamp = -1;
    if(mFirstUseDate != null) timeStamp = mFirstUseDate.getTime();
    editor.putLong(APPIRATER_FIRST_USE_DATE, timeStamp);

    timeStamp = -1;
    if(mReminderRequestDate != null) 
      timeStamp = mReminderRequestDate.getTime();

    editor.putLong(APPIRATER_REMINDER_REQUEST_DATE, timeStamp);
    editor.putInt(APPIRATER_USE_COUNT, mUseCount);
    editor.putInt(APPIRATER_CURRENT_VERSION, mCurrentVersion);
    editor.putBoolean(APPIRATER_RATED_CURRENT_VERSION, mRatedCurrentVersion);
    editor.putBoolean(APPIRATER_DECLINED_TO_RATE, mDeclinedToRate);

    editor.commit();
  }
}
