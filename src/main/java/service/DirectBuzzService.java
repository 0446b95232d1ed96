package service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.AppConfig;
import app.AppController;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import common.GlobalClass;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.SQLiteHandler;
import utils.object.BuzzReceiveDetail;

/**
 * Asks the server for one pending buzz. If there is one, it is rebroadcast as BuzzReceivedAction
 * with the extras BuzzNotificationReceiver reads.
 */
public class DirectBuzzService extends Service {

	private static final String TAG = "DirectBuzzService";

	/**
	 * One shared instance; each successful response overwrites its fields.
	 */
	public static final BuzzReceiveDetail buzzReceiveDetail = new BuzzReceiveDetail();
	public static final String BuzzReceivedAction = "BuzzReceived";

	private boolean currentlyProcessing = false;
	private Intent wakefulIntent;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Lets check if we are currently processing this action already or not
		if(!currentlyProcessing)
		{
			// If we are not then lets start
			currentlyProcessing = true;
			// startGetBuzz only queues an asynchronous request, so this flag covers the queuing,
			// not the response. The alarm's wake lock is released when the response comes.
			wakefulIntent = intent;
			startGetBuzz();

			// Lets mark this action as completed
			currentlyProcessing = false;
		}
		// Not recreated after being killed; only a new start command runs it again. It stops
		// itself once the poll is answered.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	private void startGetBuzz(){

		SQLiteHandler db = new SQLiteHandler(getApplicationContext());

		// Fetching user details from sqlite
		HashMap<String, String> user = db.getUserDetails();
		// With no stored user there is no number to poll with, so nothing is sent and the alarm's
		// wake lock is released at once.
		if(user.size()>0){

			String myNumber = user.get("contactno");
			GetMyMessageFromApi(myNumber);
		} else {
			DirectBuzzAlarmReceiver.completeWakefulIntent(wakefulIntent);
			stopSelf();
		}
	}

	private void GetMyMessageFromApi(final String myNumber){
		// Tag used to cancel the request
		String tag_string_req = "rec_buzz";
		// Taken once, so the time sent as userReceivedTime matches the local ReceivedTime.
		final String strCurrDateTimeUtc = GlobalClass.getCurrentDateTimeUTC();
		StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_BUZZERRECEIVED, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				try {
					// Any missing key makes get* throw JSONException, which skips the broadcast
					// for this response.
					JSONObject jObj = new JSONObject(response);
					int responseCode = jObj.getInt("response");

					// Other response codes mean there is no buzz to deliver, and they are ignored.
					if(responseCode==1)
					{
						buzzReceiveDetail.BuzzId = jObj.getInt("BuzzId");
						buzzReceiveDetail.FromUserId = jObj.getInt("ReceivedUserId");
						buzzReceiveDetail.FromUserName = jObj.getString("ReceivedFrom");

						buzzReceiveDetail.FromUserNumber = jObj.getString("ReceivedUserNumber");
						// The server-sent name is replaced by the device's contact name for that
						// number.
						buzzReceiveDetail.FromUserName = GlobalClass.getContactName(getApplicationContext(),  buzzReceiveDetail.FromUserNumber);

						buzzReceiveDetail.FromUserPhoto = jObj.getString("ReceivedUserImage");
						buzzReceiveDetail.ReceivedTime = GlobalClass.ConvertDateTimeUTCtoLocal(strCurrDateTimeUtc);

						// Any positive value marks a location buzz; zero or negative does not.
						buzzReceiveDetail.isLocationBuzz = jObj.getInt("isLocationBuzz")<=0?false:true;
						buzzReceiveDetail.GivenPlaceName = jObj.getString("GivenPlaceName");
						buzzReceiveDetail.placeName = jObj.getString("placeName");
						buzzReceiveDetail.placeAddress = jObj.getString("placeAddress");
						buzzReceiveDetail.latitude = jObj.getString("latitiude");
						buzzReceiveDetail.longitude = jObj.getString("longitude");
						buzzReceiveDetail.SentTime  = jObj.getString("buzzSendTime");

						// Extra names must match those BuzzNotificationReceiver reads.
						// buzzSendTime stays in UTC for that receiver to convert.
						Intent buzzIntent = new Intent(BuzzReceivedAction);
						buzzIntent.setPackage(getPackageName());
						buzzIntent.putExtra("ContactUserId", buzzReceiveDetail.FromUserId);
						buzzIntent.putExtra("ContactUserName", buzzReceiveDetail.FromUserName);
						buzzIntent.putExtra("ContactUserNumber",buzzReceiveDetail.FromUserNumber);
						buzzIntent.putExtra("ContactUserPhoto",buzzReceiveDetail.FromUserPhoto);
						buzzIntent.putExtra("isLocationBuzz",buzzReceiveDetail.isLocationBuzz);
						buzzIntent.putExtra("GivenPlaceName",buzzReceiveDetail.GivenPlaceName);
						buzzIntent.putExtra("placeName",buzzReceiveDetail.placeName);
						buzzIntent.putExtra("buzzSendTime",buzzReceiveDetail.SentTime);

						// To Update Recent on BuzzSend;
						GlobalClass.updateRecentOnSend(getApplicationContext(),buzzReceiveDetail.FromUserId,buzzReceiveDetail.FromUserNumber,
								buzzReceiveDetail.FromUserName,buzzReceiveDetail.FromUserPhoto,true);

						// Ordered, package-scoped broadcast: receivers in this app get it one at a
						// time, by priority.
						sendOrderedBroadcast(buzzIntent, null);
					}

				} catch (JSONException e) {
					// JSON error
					e.printStackTrace();

				}
				DirectBuzzAlarmReceiver.completeWakefulIntent(wakefulIntent);
				stopSelf();

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				currentlyProcessing = false;
				DirectBuzzAlarmReceiver.completeWakefulIntent(wakefulIntent);
				stopSelf();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {

				Map<String, String> params = new HashMap<String, String>();
				params.put("myNumber", myNumber);
				params.put("userReceivedTime",strCurrDateTimeUtc );
				return params;
			}
		};
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
