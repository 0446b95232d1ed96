/*
 * Launches the app by showing the installed version, starting a Branch deep-link session, then
 * reading the launch extras to choose where to go. A shortcut launch either opens
 * BuzzPersonActivity or, for the small shortcut, sends a buzz in the background through SendBuzz
 * and closes; any other launch goes through HandlerRun and then navigateAsUserPref, which opens
 * MainActivity or RegisterActivity. SendBuzz posts to the server, and a response of -1 falls back
 * to an SMS through sendSMS, whose sent broadcast triggers SendOfflineBuzz; successful sends are
 * recorded by updateRecentOnSend. Flags kept in the app's shared preferences (isFlashShown,
 * isLoginDoneOnce, isAskedSMSEnable, SMSReqPermissionGranted) carry state across launches.
 */
package ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import app.AppConfig;
import app.AppController;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import common.CommonNotification;
import common.GlobalClass;

import in.velsanor.buzzer.R;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ui.Accounts.RegisterActivity;
import ui.Accounts.SignInActivity;
import ui.person.BuzzPersonActivity;

import utils.SQLiteHandler;
import utils.object.listobject.ReceivedContactInfo;

public class SplashScreen extends Activity{

	/**
	 * Delay in milliseconds before leaving the splash, applied only on the very first launch (see
	 * HandlerRun).
	 */
	private static int SPLASH_TIME_OUT=3000;

	/**
	 * Launch extras read in onCreate; null when the activity was started without extras.
	 */
	Bundle bundle;

	/**
	 * Local user store; CheckBundleAndNavigate reads the signed-in user's number from it for
	 * background buzzes.
	 */
	private SQLiteHandler db;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_SEND_SMS = 150;
	/**
	 * Request code used when opening this app's page in system settings after the SMS permission
	 * was blocked.
	 */
	private static final int SETTING_PERMISSIONS_SMS = 400;
	/**
	 * Category name passed to AppController.trackEvent for this screen's events.
	 */
	static final String ScreenEventName = "Splash Screen";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		//Set Version on Label
		TextView txtVersion = (TextView)findViewById(R.id.txtVersion);
		// If getPackageInfo fails, pInfo stays null and the version label keeps whatever text the
		// layout gave it.
		PackageInfo pInfo  = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pInfo != null) {
			String version = pInfo.versionName;
			txtVersion.setText(getString(R.string.version) + version);
		}

		db = new SQLiteHandler(getApplicationContext());

		//Try to get Intent from Buzz requested by User from Contact's listing
		bundle = getIntent().getExtras();

		// The Branch callback only logs the referring parameters; navigation below does not wait
		// for it or use its data.
		Branch branch = Branch.getInstance(getApplicationContext());
		branch.initSession(new Branch.BranchReferralInitListener() {
			@Override
			public void onInitFinished(JSONObject referringParams, BranchError error) {
				if (error == null) {
					Log.i("Buzzer", "deep link data: " + referringParams.toString());
				}
			}
		}, getIntent().getData(), this);
		// Navigation is decided immediately from the launch extras.
		CheckBundleAndNavigate(bundle);
	}

	/**
	 * Replaces the stored intent so later getIntent calls see the new one; navigation is not
	 * re-run for it.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	private void HandlerRun(){
		// The first launch ever sets isFlashShown and holds the splash for SPLASH_TIME_OUT; every
		// later launch navigates at once.
		if (!(AppController.getInstance().getSharedVariable().getBoolean("isFlashShown", false))){

			SharedPreferences.Editor editor = AppController.getInstance().getSharedVariable().edit();
			editor.putBoolean("isFlashShown", true);
			// commit writes synchronously, so the flag is stored before the delayed navigation
			// runs.
			editor.commit();

			// The handler posts to the main thread's looper; the runnable is never removed, so it
			// still fires if the user leaves during the delay.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// close this activity
					navigateAsUserPref();
				}
			}, SPLASH_TIME_OUT);

		}else{
			navigateAsUserPref();
		}
	}

	/**
	 * Only a launch whose extras have isFromShotcut set to true is handled here; a null bundle or
	 * any other extras go to HandlerRun. Missing keys read as null strings and a userid of 0, the
	 * Bundle getters' defaults.
	 */
	private void CheckBundleAndNavigate(Bundle bundle){
		if (bundle != null) {

			String contactName = bundle.getString("contactName");
			String contactNumber = bundle.getString("contactNumber");
			String contactPhoto = bundle.getString("contactPhoto");
			int contactUserid = bundle.getInt("contactUserid");
			boolean isFromShortcut = bundle.getBoolean("isFromShotcut", false);
			boolean isBigShortcut = bundle.getBoolean("isBigShotcut", false);

			//buzz the person from the shortcut
			if (isFromShortcut){
				// The big shortcut opens BuzzPersonActivity with the launch extras, after adding
				// hasInstalled true and isFromContact false to them.
				if (isBigShortcut){
					Intent intent = new Intent(getApplicationContext(), BuzzPersonActivity.class);
					//pass the received parameter to this activity
					Bundle bundleBuzz = new Bundle();
					bundleBuzz.putInt("contactUserid", contactUserid);
					bundleBuzz.putString("contactName", contactName);
					bundleBuzz.putString("contactNumber", contactNumber);
					bundleBuzz.putString("contactPhoto", contactPhoto);
					bundle.putBoolean("hasInstalled", true);
					bundle.putBoolean("isFromContact", false);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}else{
					//dont show UI
					//just buzz the number in Background
					HashMap<String, String> userdetails = db.getUserDetails();
					// A non-empty user map means someone is signed in; their contactno becomes the
					// sender number.
					if (userdetails.size() > 0) {
						String myPhoneNumber = userdetails.get("contactno");
						// The request is only queued here and finish runs before any response is
						// delivered, so the response handlers in SendBuzz run while this activity
						// is finishing.
						SendBuzz(getApplicationContext(),myPhoneNumber, contactUserid,contactNumber,contactName,contactPhoto);
						finish();
					} else {
						//navigate to sign in page
						Intent i = new Intent(this, SignInActivity.class);
						startActivity(i);
						finish();
					}
				}
			}else{
				HandlerRun();
			}
		}else{
			HandlerRun();
		}
	}



	/**
	 * Opens MainActivity once isLoginDoneOnce has been stored, otherwise RegisterActivity; either
	 * way the splash is finished so Back does not return to it.
	 */
	private void navigateAsUserPref(){
		boolean isLoginDoneOnce = AppController.getInstance().getSharedVariable().getBoolean("isLoginDoneOnce", false);
		if (isLoginDoneOnce){
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
			finish();
		}else{
			Intent i = new Intent(this, RegisterActivity.class);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Posts a buzz to URL_BUZZERSEND and reacts to the JSON field response: 1 records the send, -1
	 * means the recipient is not registered and falls back to SMS, and any other value shows an
	 * error toast. The activity parameter supplies the context for toasts, sounds and strings,
	 * while dialogs and permission calls use this activity itself.
	 */
	public void SendBuzz(final Context activity,final String fromNumber,final int toUserid,final String toNumber, final String toName, final String toProfileImage) {

		// Tag used to cancel the request
		String tag_string_req = "req_buzz";

		// Removes whitespace and every plus sign, so "+1 555 0100" becomes "15550100".
		String strFinToNumber = toNumber.replaceAll("\\s+","").replace("+", "");

		// The timestamp is taken once when the request is built, not when Volley later calls
		// getParams.
		String strCurrDateTimeUtc =  GlobalClass.getCurrentDateTimeUTC();

		StringRequest strReq = new StringRequest(Method.POST,
				AppConfig.URL_BUZZERSEND, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {


				try {
					JSONObject jObj = new JSONObject(response);
					// getInt throws JSONException when the field is missing or not a number, which
					// lands in the catch below with nothing shown to the user.
					int responseCode = jObj.getInt("response");

					//BUZZER SENT OK
					//then just store in local list
					if (responseCode == 1) {
						// The user id and image from the server response, not the caller's values,
						// are what get stored in recent history.
						int contactUserId = jObj.getInt("ToUserId");
						String profileImage = jObj.getString("ToContactProfileImage");

						Toast.makeText(activity,
								"Buzz Sent to : "+toName, Toast.LENGTH_SHORT).show();

						CommonNotification.PlaySentSound(activity);

						updateRecentOnSend(activity, contactUserId, toNumber, toName, profileImage, false);

					} else if (responseCode == -1) {

						//USER IS NOT REGISTERED ON BUZZER,
						//PREPARE SMS
						//(User must allow sending SMS)

						if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.M){
							// Below Android M the SMS permission is granted at install, so the
							// only gate is a one-time warning; the flag is stored before the
							// dialog appears, so even Cancel counts as asked and later buzzes send
							// the SMS without asking.
							if (!AppController.getInstance().getSharedVariable().getBoolean("isAskedSMSEnable", false)) {
								//ask the SMS
								AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
								String message = activity.getString(R.string.strSMSWarning);
								SharedPreferences.Editor editor = AppController.getInstance().getSharedVariable().edit();
								editor.putBoolean("isAskedSMSEnable", true);
								editor.commit();
								builder.setMessage(message)
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface d, int id) {
												//send sms
												AppController.getInstance().trackEvent("Warning SMS", "Yes for SMS allow from Normal Buzz", "User has clicked on yes for SMS allow.");

												CommonNotification.PlaySentSound(activity);
												sendSMS(activity, fromNumber, toUserid, toNumber, toName, toProfileImage, GlobalClass.GetDirectBuzzMessageText(activity));

												Toast.makeText(activity,
														"Buzz Sent to : "+toName, Toast.LENGTH_SHORT).show();
												d.dismiss();
											}
										}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface d, int id) {

										d.cancel();
									}
								});
								AlertDialog alert = builder.create();
								//a buzzcut has finished this screen, so the warning is shown as a toast instead
								if (isFinishing()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
								else alert.show();
							} else {
								//send sms
								CommonNotification.PlaySentSound(activity);
								sendSMS(activity,fromNumber,toUserid,toNumber,toName,toProfileImage,GlobalClass.GetDirectBuzzMessageText(activity));
								Toast.makeText(activity,
										"Buzz Sent to : "+toName, Toast.LENGTH_SHORT).show();
							}
						}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
							// From M on, SEND_SMS is a runtime permission: when granted the SMS
							// goes out now, otherwise a settings prompt or a permission request is
							// shown and this buzz is not resent after the user answers.
							if (checkSelfPermission(Manifest.permission.SEND_SMS)==PackageManager.PERMISSION_GRANTED) {
								CommonNotification.PlaySentSound(activity);
								sendSMS(activity,fromNumber,toUserid,toNumber,toName,toProfileImage,GlobalClass.GetDirectBuzzMessageText(activity));
								Toast.makeText(activity,
										"Buzz Sent to : "+toName, Toast.LENGTH_SHORT).show();
							} else{
								//If the permission was blocked before, send the user to the app settings
								if (!AppController.getInstance().getSharedVariable().getBoolean("SMSReqPermissionGranted",true)){
									//a buzzcut has finished this screen, so the reason is shown as a toast instead of the dialog
									if (isFinishing()) Toast.makeText(activity, R.string.rationalSMS, Toast.LENGTH_LONG).show();
									else showMessageOKCancel(getString(R.string.rationalSMS),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													AppController.getInstance().trackEvent(ScreenEventName, "Allow on SMS Permission sticky dialog (Splash)", "Allow on SMS Permission sticky dialog (Splash)");
													 // Opens this app's details page in system settings,
													 // where the user can still grant a permission that
													 // can no longer be requested from the app.
													 Intent intent = new Intent();
													  intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
													  Uri uri = Uri.fromParts("package", getPackageName(), null);
													  intent.setData(uri);
													  startActivityForResult(intent, SETTING_PERMISSIONS_SMS);
												}
											});
								}else{
									// SMSReqPermissionGranted defaults to true, so the system
									// prompt is used until onRequestPermissionsResult records a
									// permanent denial.
									requestPermissions(new String[]{Manifest.permission.SEND_SMS},PERMISSIONS_REQUEST_SEND_SMS);
								}
							}
						}


					} else{
						// Any response code other than 1 or -1 gets only a generic toast.
						Toast.makeText(activity,
								"Error", Toast.LENGTH_LONG)
								.show();
					}

				} catch (JSONException e) {
					// JSON error
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network and server errors are passed to GlobalClass.HandleError instead of being
				// handled here.
				GlobalClass.HandleError(activity,error);
			}
		}) {

			/**
			 * Passing the request parameters
			 * */
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// Fixed values describe a plain buzz with no location: buzzer id 0, empty place
				// fields and zero coordinates.
				params.put("BuzzerId", String.valueOf(0));
				params.put("fromNumber", fromNumber);
				params.put("toNumber", strFinToNumber);
				params.put("userSendTime", strCurrDateTimeUtc);
				params.put("isLocationBuzz", "0");
				params.put("istoSend", "1");
				params.put("GivenPlaceName", "");
				params.put("placeName", "");
				params.put("placeAddress", "");
				params.put("latitiude", "0");
				params.put("longitude", "0");
				return params;
			}

		};
		// A 12.5 second timeout with zero retries, so a POST that timed out is not sent a second
		// time.
		strReq.setRetryPolicy(new DefaultRetryPolicy(12500,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
	}

	/**
	 * Keeps one recent-history entry per contact number: a match on ContactNumber updates that
	 * entry's user id, photo, time and read flag, leaving the stored name, and rewrites the whole
	 * list; no match inserts a new entry. For example, buzzing a number already in history
	 * refreshes its MessageTime instead of adding a duplicate row. A non-zero user id also updates
	 * the stored contact's photo.
	 */
	public void updateRecentOnSend(Context ctx, int Userid, String Number, String Name, String ContactPhoto, boolean IsReadPending){

		String currTime = GlobalClass.getCurrentDateTime();
		SQLiteHandler db = new SQLiteHandler(ctx);
		List<ReceivedContactInfo> historyList = db.getRecentHistory();
		//check if this contact Number exists in the recent history
		//if yes, then update that
		//if no, then add it into local

		ReceivedContactInfo receivedContactInfo = new ReceivedContactInfo();
		receivedContactInfo.ContactUserID = Userid;
		receivedContactInfo.ContactName = Name;
		receivedContactInfo.ContactNumber = Number;
		receivedContactInfo.ContactPhoto = ContactPhoto;
		receivedContactInfo.MessageTime = currTime;
		receivedContactInfo.IsReadPending = IsReadPending;

		boolean isExist = false;
		if (historyList !=null && historyList.size() > 0) {
			for (int i = 0; i < historyList.size(); i++) {
				// The match is an exact string comparison, so the same number stored with
				// different spacing or prefix counts as a different contact.
				if (historyList.get(i).ContactNumber.equals(Number)) {
					//UPDATE THIS ONE IN LIST
					historyList.get(i).ContactUserID = receivedContactInfo.ContactUserID;
					historyList.get(i).ContactPhoto = receivedContactInfo.ContactPhoto;
					historyList.get(i).MessageTime = receivedContactInfo.MessageTime;
					historyList.get(i).IsReadPending = receivedContactInfo.IsReadPending;

					isExist = true;
					break;
				}
			}
		}

		// Only one entry can be updated per call, because the loop stops at the first match.
		if (!isExist){
			//simply add this in DB
			db.addRecentHistory(receivedContactInfo);
		}else{
			//write the updated list back to DB
			db.UpdateRecentHistory(historyList);
		}



		//be attentive to null value of ContactUserID
		if (receivedContactInfo.ContactUserID !=0){
			//also update the Contact Profilepic
			db.updateContactbyContactNumber(receivedContactInfo.ContactUserID,receivedContactInfo.ContactNumber, receivedContactInfo.ContactPhoto);
		}

	}


	/**
	 * Sends the message by SMS and registers a receiver for the sent result: RESULT_OK reports the
	 * send to the server through SendOfflineBuzz, the listed SmsManager errors show a toast, and
	 * any other code is ignored. A delivery PendingIntent is passed, but no receiver for it is
	 * registered here.
	 */
	public void sendSMS(final Context context,final String fromNumber, final int toUserid, final String toNumber,final String toName,final String toProfileImage, final String message) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// Request code 0 with the same action means repeated calls reuse the same PendingIntent.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
				new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
				new Intent(DELIVERED), 0);

		//---when the SMS has been sent---
		context.registerReceiver(new BroadcastReceiver(){
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				//this receiver is for one SMS only
				context.unregisterReceiver(this);

				switch (getResultCode())
				{
					case Activity.RESULT_OK:
						SendOfflineBuzz(context,fromNumber,toUserid, toNumber,toName,toProfileImage);
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						Toast.makeText(context.getApplicationContext(), "Generic failure",
								Toast.LENGTH_SHORT).show();
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						Toast.makeText(context.getApplicationContext(), "No service",
								Toast.LENGTH_SHORT).show();
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						Toast.makeText(context.getApplicationContext(), "Null PDU",
								Toast.LENGTH_SHORT).show();
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						Toast.makeText(context.getApplicationContext(), "Radio off",
								Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}, new IntentFilter(SENT));

		SmsManager sms = SmsManager.getDefault();
		// The number is stripped as in SendBuzz and given one leading plus, so "1 555 0100"
		// becomes "+15550100".
		sms.sendTextMessage("+" + toNumber.replaceAll("\\s+", "").replace("+", ""), null, message, sentPI, deliveredPI);
	}



	/**
	 * Reports a buzz already delivered by SMS to URL_BUZZERSENDOFFLINE with the same parameters as
	 * SendBuzz. Only a response of 1 changes anything, recording the send with the caller's user
	 * id and image; other codes and malformed JSON are silent.
	 */
	public void SendOfflineBuzz(final Context activity,final String fromNumber,final int toUserid,final String toNumber, final String toName, final String toProfileImage) {

		// Tag used to cancel the request
		String tag_string_req = "req_buzz";

		String strFinToNumber = toNumber.replaceAll("\\s+","").replace("+", "");

		String strCurrDateTimeUtc =  GlobalClass.getCurrentDateTimeUTC();

		StringRequest strReq = new StringRequest(Method.POST,
				AppConfig.URL_BUZZERSENDOFFLINE, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				try {
					JSONObject jObj = new JSONObject(response);
					int responseCode = jObj.getInt("response");

					//BUZZER SENT OK
					//then just store in local list
					if (responseCode == 1) {
						updateRecentOnSend(activity, toUserid, toNumber, toName, toProfileImage, false);
					}

				} catch (JSONException e) {
					// JSON error
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				GlobalClass.HandleError(activity,error);
			}
		}) {

			/**
			 * Passing the request parameters
			 * */
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("BuzzerId", String.valueOf(0));
				params.put("fromNumber", fromNumber);
				params.put("toNumber", strFinToNumber);
				params.put("userSendTime", strCurrDateTimeUtc);
				params.put("isLocationBuzz", "0");
				params.put("istoSend", "1");
				params.put("GivenPlaceName", "");
				params.put("placeName", "");
				params.put("placeAddress", "");
				params.put("latitiude", "0");
				params.put("longitude", "0");
				return params;
			}

		};
		// Same single-attempt policy as SendBuzz, so a timed-out report is not resent.
		strReq.setRetryPolicy(new DefaultRetryPolicy(12500,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
	}

	/**
	 * The Cancel button has no listener, so it only dismisses the dialog and nothing is tracked or
	 * stored.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ExplainationOK, okListener)
				.setNegativeButton(R.string.ExplainationCancel, null)
				.create()
				.show();
	}

	/**
	 * Only the SEND_SMS request code is handled, and the result only feeds analytics and, on a
	 * permanent denial, the SMSReqPermissionGranted flag. An empty grantResults, as when the
	 * request is interrupted, is skipped.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case PERMISSIONS_REQUEST_SEND_SMS:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (grantResults.length > 0) {
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							AppController.getInstance().trackEvent(ScreenEventName, "Granted on SMS Permission", "Granted on SMS Permission");
						}else if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
							// After a denial, a false rationale result means the user chose not to
							// be asked again, so the flag is cleared and SendBuzz shows the
							// settings prompt next time.
							if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
								// If the user hasn't set "Never ask again" to true
								AppController.getInstance().trackEvent(ScreenEventName, "Simply denied on SMS Permission", "Simply denied on SMS Permission");
							}else{
								//USER HAS SET blocked permission
								//remember it, so the settings screen is offered from now on
								SharedPreferences.Editor editor = AppController.getInstance().getSharedVariable().edit();
								editor.putBoolean("SMSReqPermissionGranted", false);
								editor.commit();

								AppController.getInstance().trackEvent(ScreenEventName, "Never ask clicked on SMS Permission", "Never ask clicked on SMS Permission");
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

}
