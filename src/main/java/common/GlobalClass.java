package common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import app.AppController;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import in.velsanor.buzzer.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import service.BestLocationAlarmReceiver;
import utils.SQLiteHandler;
import utils.object.LocationBuzzQueue;
import utils.object.listobject.ReceivedContactInfo;

/**
 * Helpers shared by the screens, receivers and services: date and time strings, contact names,
 * the recent-history upsert, the place alarm, error messages and the SMS texts.
 */
public class GlobalClass {

    /**
     * A non-empty number means the map is opened to choose a place for this contact.
     */
    public static String BuzzContactNumber = "";
    /**
     * True while a phone call is ongoing: no sound and no overlay is shown then.
     */
    public static boolean IsPhoneStateBusy = false;

    /**
     * One format for the times exchanged with the server (UTC) and stored on the phone (local).
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final int PLACE_ALARM_REQUEST = 0;
    private static final long PLACE_ALARM_INTERVAL = 60 * 1000;
    private static final long PLACE_ALARM_INTERVAL_BATTERY_SAVE = 5 * 60 * 1000;

    private static SimpleDateFormat dateFormat(TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        format.setTimeZone(timeZone);
        return format;
    }

    private static Date parseUTC(String utc) {
        if (utc == null)
            return null;
        try {
            return dateFormat(TimeZone.getTimeZone("UTC")).parse(utc);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String displayWithLocale(Context ctx, Date date) {
        return android.text.format.DateFormat.getMediumDateFormat(ctx).format(date) + ", "
                + android.text.format.DateFormat.getTimeFormat(ctx).format(date);
    }

    public static String getCurrentDateTimeUTC() {
        return dateFormat(TimeZone.getTimeZone("UTC")).format(new Date());
    }

    public static String getCurrentDateTime() {
        return dateFormat(TimeZone.getDefault()).format(new Date());
    }

    public static String getCurrentDateTimeDisplay() {
        return displayWithLocale(AppController.getInstance(), new Date());
    }

    /**
     * A UTC time of the server into the local stored form; text that is no time comes back as it is.
     */
    public static String ConvertDateTimeUTCtoLocal(String utc) {
        Date date = parseUTC(utc);
        return date == null ? utc : dateFormat(TimeZone.getDefault()).format(date);
    }

    /**
     * As ConvertDateTimeUTCtoLocal, but never null: the server's "null" gives "".
     */
    public static String ConvertUTCDateTimeToLocalFromString(String utc) {
        String local = ConvertDateTimeUTCtoLocal(utc);
        return local == null || local.equals("null") ? "" : local;
    }

    public static String ConvertDateTimeUTCtoLocalDisplayLocale(Context ctx, String utc) {
        Date date = parseUTC(utc);
        return date == null ? utc : displayWithLocale(ctx, date);
    }

    /**
     * A stored local time as a date to sort on; text that is no time gives the earliest date.
     */
    public static Date ConvertDateTimeFromString(String local) {
        if (local != null) {
            try {
                return dateFormat(TimeZone.getDefault()).parse(local);
            } catch (ParseException e) {
                // falls through to the earliest date
            }
        }
        return new Date(0);
    }

    public static String ConvertDateTimeDisplayWithLocale(Context ctx, String local) {
        if (local == null)
            return "";
        try {
            return displayWithLocale(ctx, dateFormat(TimeZone.getDefault()).parse(local));
        } catch (ParseException e) {
            return local;
        }
    }

    /**
     * The phone's contact name for the number, or "" when the phone has none (or may not be read).
     */
    public static String getContactName(Context ctx, String number) {
        String name = "";
        if (number == null || number.isEmpty())
            return name;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try {
            Cursor cursor = ctx.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getString(0) != null)
                    name = cursor.getString(0);
                cursor.close();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Upserts one history row keyed by exact ContactNumber string equality. An existing row keeps
     * its ContactName; only userid, photo, time and read flag change. Without a match a new row is
     * inserted. The contact table is updated only for a nonzero userid.
     */
    public static void updateRecentOnSend(Context ctx, int Userid, String Number, String Name, String ContactPhoto, boolean IsReadPending) {
        SQLiteHandler db = new SQLiteHandler(ctx);
        List<ReceivedContactInfo> historyList = db.getRecentHistory();

        ReceivedContactInfo receivedContactInfo = new ReceivedContactInfo();
        receivedContactInfo.ContactUserID = Userid;
        receivedContactInfo.ContactName = Name;
        receivedContactInfo.ContactNumber = Number;
        receivedContactInfo.ContactPhoto = ContactPhoto;
        receivedContactInfo.MessageTime = getCurrentDateTime();
        receivedContactInfo.IsReadPending = IsReadPending;
        boolean isExist = false;
        for (ReceivedContactInfo item : historyList) {
            if (item.ContactNumber.equals(Number)) {
                item.ContactUserID = receivedContactInfo.ContactUserID;
                item.ContactPhoto = receivedContactInfo.ContactPhoto;
                item.MessageTime = receivedContactInfo.MessageTime;
                item.IsReadPending = receivedContactInfo.IsReadPending;
                isExist = true;
                break;
            }
        }
        if (isExist)
            db.UpdateRecentHistory(historyList);
        else
            db.addRecentHistory(receivedContactInfo);
        if (receivedContactInfo.ContactUserID != 0)
            db.updateContactbyContactNumber(receivedContactInfo.ContactUserID, receivedContactInfo.ContactNumber, receivedContactInfo.ContactPhoto);
    }

    /**
     * Rewrites contact names from the device contacts in both the history and location queue
     * tables. Entries whose lookup returns an empty name are dropped from what is written back.
     */
    public static void RefreshContactNameifUpdated(Context ctx) {
        SQLiteHandler db = new SQLiteHandler(ctx);
        List<ReceivedContactInfo> historyList = db.getRecentHistory();
        if (historyList.size() > 0) {
            List<ReceivedContactInfo> newUpdatedList = new ArrayList<ReceivedContactInfo>();
            for (ReceivedContactInfo item : historyList) {
                item.ContactName = getContactName(ctx, item.ContactNumber);
                if (!item.ContactName.isEmpty())
                    newUpdatedList.add(item);
            }
            db.UpdateRecentHistory(newUpdatedList);
        }
        List<LocationBuzzQueue> locations = db.getLocationBuzzQueueLocationService();
        if (locations.size() > 0) {
            List<LocationBuzzQueue> newLocationsList = new ArrayList<LocationBuzzQueue>();
            for (LocationBuzzQueue item : locations) {
                item.ContactName = getContactName(ctx, item.ContactNumber);
                if (!item.ContactName.isEmpty())
                    newLocationsList.add(item);
            }
            db.UpdateLocationBuzzQueueHistory(newLocationsList);
        }
    }

    private static PendingIntent placeAlarmIntent(Context ctx) {
        return PendingIntent.getBroadcast(ctx, PLACE_ALARM_REQUEST,
                new Intent(ctx, BestLocationAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * (Re)starts the repeating place alarm, less often while battery saving is on; nothing while
     * location tracking is switched off in the settings.
     */
    public static void startPlaceAlarmManager(Context ctx) {
        if (!AppController.getInstance().getSharedVariable().getBoolean("isBuzzerAppOn", true))
            return;
        long interval = AppController.getInstance().getSharedVariable().getBoolean("isBatterySaveOn", true)
                ? PLACE_ALARM_INTERVAL_BATTERY_SAVE : PLACE_ALARM_INTERVAL;
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, placeAlarmIntent(ctx));
    }

    public static void cancelPlaceAlarmManager(Context ctx) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = placeAlarmIntent(ctx);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * Tells the user why a request failed: no connection, or the server being down.
     */
    public static void HandleError(Context ctx, VolleyError error) {
        if (error instanceof NoConnectionError) {
            Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.errorConnection), Toast.LENGTH_LONG).show();
        }
        else if (error.networkResponse != null && ((error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode <= 404) ||
                (error.networkResponse.statusCode >= 500 && error.networkResponse.statusCode <= 503))) {
            Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.apidown), Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isGPSorNetworkEnabled(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * A phone book entry worth normalising: at least a few digits, and only dialling characters.
     */
    public static boolean isPhoneNumberValid(String number) {
        return number != null && number.replaceAll("\\D", "").length() >= 5
                && number.matches("[0-9+()\\-.\\s/]+");
    }

    /**
     * Lays the view out again after the action bar was shown or hidden.
     */
    public static void ResizeView(View view) {
        view.requestLayout();
    }

    public static String GetDirectBuzzMessageText(Context ctx) {
        return ctx.getString(R.string.strDirectBuzzSMS);
    }

    public static String GetPlaceBuzzMessageText(Context ctx) {
        return ctx.getString(R.string.strPlaceBuzzSMS);
    }

    /**
     * The address lines of the place, joined; "" when the geocoder finds none or fails.
     */
    public static String GetLocationAddressFromLatLong(Context ctx, double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(ctx, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                StringBuilder text = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (text.length() > 0)
                        text.append(", ");
                    text.append(address.getAddressLine(i));
                }
                return text.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
