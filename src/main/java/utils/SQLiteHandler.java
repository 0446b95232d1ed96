/*
 * Keeps the app's local SQLite store in four tables: the signed-in user's profile, phone contacts,
 * a recent-history list, and location buzz entries. The constructor brings the schema to
 * DATABASE_VERSION. After that, callers use the add, update, get and delete methods, and each of
 * these opens its own connection and closes it before returning. Readers rebuild objects from
 * SELECT * by column position, so every reader depends on the column order in the matching CREATE
 * statement. Location buzz rows move through flags: they are inserted, marked queued with a time,
 * grouped by coordinates, and then deleted by the comma-separated id lists that the grouping
 * produces.
 */
package utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import common.GlobalClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import utils.object.LocationBuzz;
import utils.object.LocationBuzzQueue;
import utils.object.UserContactLight;
import utils.object.listobject.ReceivedContactInfo;
import utils.object.listobject.UserContactInfo;

/**
 * Extends SQLiteOpenHelper, so getReadableDatabase and getWritableDatabase open the file named by
 * DATABASE_NAME, and one helper instance serves all four tables.
 */
public class SQLiteHandler extends SQLiteOpenHelper {
 
    /**
     * Log tag for the batch writes that catch an exception; it is the simple class name.
     */
    private static final String TAG = SQLiteHandler.class.getSimpleName();
 
    // Database Version
    public static final int DATABASE_VERSION = 2;
 
    // Database Name
    private static final String DATABASE_NAME = "buzzer_api";
 
    // Table names
    private static final String TABLE_LOGIN = "login";
    /**
     * Table names are joined straight into SQL text, so each must stay a plain identifier with no
     * spaces or quotes.
     */
    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_RECENTHISTORY = "recenthistory";
    private static final String TABLE_LOCATIONBUZZ = "locationbuzz";

    // Login Table Columns names
    private static final String KEY_ID = "id";
    /**
     * userid is a separate INTEGER column; the local id primary key beside it is assigned by
     * SQLite and is never returned by getUserDetails.
     */
    private static final String KEY_USERID = "userid";
    private static final String KEY_NAME = "name";
    /**
     * email and contactno are declared UNIQUE in the login table, so an insert repeating a
     * non-null value is refused.
     */
    private static final String KEY_EMAIL = "email";
    private static final String KEY_CONTACTNO = "contactno";
    private static final String KEY_PROFILEIMAGE = "profileimage";
    /**
     * created_at is rewritten with the current UTC time by both addUser and updateUser, so it
     * marks the last write rather than the first.
     */
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_COUNTRYCODE = "countrycode";


    // contact Table Columns names
    private static final String KEY_ContactTableID = "contactID";
    /**
     * The contact readers copy positions 1 to 5; the contactID at position 0 is never read into
     * the objects.
     */
    private static final String KEY_ContactUserID = "contactUserID";
    private static final String KEY_ContactName = "contactName";
    private static final String KEY_ContactNumber = "contactNumber";
    private static final String KEY_ContactPhoto = "contactProfileImage";
    /**
     * Stored as INTEGER 1 or 0, and readers turn only the value 1 into true.
     */
    private static final String KEY_HasInstalled = "contactHasInstalled";

    // Recent-history Table Columns names
    private static final String KEY_RecContactTableID = "reccontactID";
    private static final String KEY_RecContactName = "reccontactName";
    private static final String KEY_RecUserID = "recUserID";
    private static final String KEY_RecContactNumber = "reccontactNumber";
    private static final String KEY_RecContactPhoto = "recContactPhoto";
    /**
     * Message time is kept as TEXT and parsed back into a date object by getRecentHistory through
     * GlobalClass.
     */
    private static final String KEY_RecMessageTime = "recMessageTime";
    private static final String KEY_RecIsReadPending = "recIsReadPending";

    // Location Buzz Table Columns names
    private static final String KEY_LocationBuzzID = "locationbuzzid";
    /**
     * The location buzz table's own id column uses AUTOINCREMENT, so SQLite never hands out an id
     * at or below one already used, even after every row is deleted.
     */
    private static final String KEY_LocBuzzerID = "buzzerid";
    private static final String KEY_LocContactUserID = "contactuserid";
    /**
     * Same text as KEY_ContactName, but the two are used in different tables, so they do not
     * collide.
     */
    private static final String KEY_LocContactUserName = "contactName";
    private static final String KEY_LocContactUserNumber = "contactNumber";
    private static final String KEY_LocContactUserPhoto = "contactPhoto";
    private static final String KEY_LocGivenPlaceName = "givenplacename";
    private static final String KEY_LocPlaceName = "placename";
    private static final String KEY_LocPlaceAddress = "placeaddress";
    /**
     * Latitude and longitude are stored as TEXT made by String.valueOf(double), so 12.5 becomes
     * "12.5". Readers parse them back with Double.parseDouble, and getLocationBuzzQueueGroupBy
     * groups on this exact text.
     */
    private static final String KEY_LocPlaceLat = "latitude";
    private static final String KEY_LocPlaceLong = "longitude";
    /**
     * isbuzzsend and isNeedToUpdateWhenNoLocation together decide which rows the two filtered
     * location queries return: only rows where both are 0 or both are 1.
     */
    private static final String KEY_IsLocBuzzSend = "isbuzzsend";
    private static final String KEY_LocIsRepeat = "isrepeat";
    private static final String KEY_LocRepeatDays = "repeatdays";
    private static final String KEY_LocLastSentTime = "lastsenttime";
    private static final String KEY_LocIsNeedToUpdateWhenNoLocation = "isNeedToUpdateWhenNoLocation";
    /**
     * Set to 1 by updateIsQueuedByLocationBuzzId and back to 0 by updateBuzzerIdByLocationBuzzId;
     * while it is 1, the row is left out of getLocationBuzzQueueGroupBy.
     */
    private static final String KEY_LocIsLocationBuzzQueued = "isLocationBuzzQueued";
    /**
     * Holds the arrived time given when a row is queued; the two batch inserts leave it NULL.
     */
    private static final String KEY_LocLocationBuzzQueuedTime = "locationBuzzQueuedTime";



    /**
     * Constructing the helper also runs CheckDBVersion, so each new instance opens the writable
     * database at once and may create or rebuild tables before the constructor returns.
     */
    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        CheckDBVersion();
    }

    /**
     * Reads SQLite's stored user_version. If it differs from DATABASE_VERSION, the method runs
     * create, upgrade or downgrade inside one transaction and then writes the new version. A fresh
     * file reports 0 and goes to onCreate; version 1 goes to onUpgrade, which drops and rebuilds
     * only recenthistory.
     */
    public void CheckDBVersion(){
        SQLiteDatabase db = this.getWritableDatabase();
        int version = db.getVersion();
        if (version != DATABASE_VERSION) {

            // The schema change and setVersion commit together. If any CREATE or DROP throws,
            // endTransaction rolls all of it back, the stored version stays as it was, and the
            // exception leaves the constructor.
            db.beginTransaction();
            try {
                // Version 0 means the file has no schema yet, so all four tables are created from
                // scratch.
                if (version == 0) {
                    onCreate(db);
                }else {
                    if (version > DATABASE_VERSION) {
                        onDowngrade(db, version, DATABASE_VERSION);
                    } else {
                        onUpgrade(db, version, DATABASE_VERSION);
                    }
                }
                // Written only after the create or upgrade steps succeed, and inside the same
                // transaction, so a failed step never records the new version.
                db.setVersion(DATABASE_VERSION);
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
        // Sits outside the version check, so it runs on every construction, whether or not the
        // schema changed.
        onOpen(db);
    }

    /**
     * Builds all four tables; CheckDBVersion calls it when the stored version is 0.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        CreateTables(db);
    }


    /**
     * Ignores both version numbers. Any upgrade drops and recreates recenthistory only, so its
     * rows are lost, while login, contacts and locationbuzz keep their rows and their existing
     * schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        onCreateAfterUpgrade(db);
    }

    /**
     * Column order in each CREATE statement matters. The readers use SELECT * with fixed
     * positions, and UpdateContacts and UpdateRecentHistory insert with positional VALUES and no
     * column list, so adding or moving a column shifts those positions.
     */
    private void CreateTables(SQLiteDatabase db){
        // login: email and contactno carry UNIQUE, so there is at most one row per non-null email
        // and per non-null number.
        String CREATE_LOGIN_TABLE = "CREATE TABLE " + TABLE_LOGIN + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_USERID + " INTEGER,"
                + KEY_NAME + " TEXT," + KEY_EMAIL + " TEXT UNIQUE,"
                + KEY_CONTACTNO + " TEXT UNIQUE, "
                + KEY_PROFILEIMAGE + " TEXT," + KEY_CREATED_AT + " TEXT,"
                + KEY_COUNTRYCODE + " TEXT" + ")";
        db.execSQL(CREATE_LOGIN_TABLE);


        // contacts: contactID is a plain INTEGER PRIMARY KEY. UpdateContacts fills it itself with
        // 1, 2, 3 and so on in list order, while addContacts leaves SQLite to choose it.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_CONTACTS + "("
                + KEY_ContactTableID + " INTEGER PRIMARY KEY," + KEY_ContactUserID + " INTEGER,"
                + KEY_ContactName + " TEXT," + KEY_ContactNumber + " TEXT,"
                + KEY_ContactPhoto + " TEXT,"
                + KEY_HasInstalled + " INTEGER"
                + ")";
        db.execSQL(CREATE_CONTACTS_TABLE);


        // recenthistory: the same layout as the one in CreateTablesOnUpgrade. Both must change
        // together, or fresh installs and upgraded installs end up with different columns.
        String CREATE_RECENTHISTORY_TABLE = "CREATE TABLE " + TABLE_RECENTHISTORY + "("
                + KEY_RecContactTableID + " INTEGER PRIMARY KEY," + KEY_RecUserID + " INTEGER,"
                + KEY_RecContactName + " TEXT," + KEY_RecContactNumber + " TEXT,"
                + KEY_RecContactPhoto + " TEXT," + KEY_RecMessageTime + " TEXT,"
                + KEY_RecIsReadPending  + " INTEGER" + ")";
        db.execSQL(CREATE_RECENTHISTORY_TABLE);


        // locationbuzz: 18 columns, read at positions 0 to 17. The number comes before the name
        // here, the reverse of the contacts table, and the readers follow this order. Inserts
        // always name their columns and skip locationbuzzid so that AUTOINCREMENT assigns it.
        String CREATE_LOCATIONBUZZ_TABLE = "CREATE TABLE " + TABLE_LOCATIONBUZZ + "("
                + KEY_LocationBuzzID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_LocBuzzerID + " INTEGER,"
                + KEY_LocContactUserID + " INTEGER," + KEY_LocContactUserNumber + " TEXT,"
                + KEY_LocContactUserName + " TEXT,"+KEY_LocContactUserPhoto + " TEXT,"
                + KEY_LocGivenPlaceName + " TEXT," + KEY_LocPlaceName + " TEXT,"
                + KEY_LocPlaceAddress + " TEXT," + KEY_LocPlaceLat + " TEXT,"
                + KEY_LocPlaceLong + " TEXT," + KEY_IsLocBuzzSend + " INTEGER,"
                + KEY_LocIsRepeat + " INTEGER," + KEY_LocRepeatDays + " TEXT,"
                + KEY_LocLastSentTime + " TEXT,"+KEY_LocIsNeedToUpdateWhenNoLocation + " INTEGER,"
                + KEY_LocIsLocationBuzzQueued + " INTEGER,"
                + KEY_LocLocationBuzzQueuedTime + " TEXT"
                + ")";
        db.execSQL(CREATE_LOCATIONBUZZ_TABLE);
    }
 
    /**
     * Recreates only recenthistory; the upgrade path calls it right after the old table is
     * dropped.
     */
    private void CreateTablesOnUpgrade(SQLiteDatabase db){
        String CREATE_RECENTHISTORY_TABLE = "CREATE TABLE " + TABLE_RECENTHISTORY + "("
                + KEY_RecContactTableID + " INTEGER PRIMARY KEY," + KEY_RecUserID + " INTEGER,"
                + KEY_RecContactName + " TEXT," + KEY_RecContactNumber + " TEXT,"
                + KEY_RecContactPhoto + " TEXT," + KEY_RecMessageTime + " TEXT,"
                + KEY_RecIsReadPending  + " INTEGER" + ")";
        db.execSQL(CREATE_RECENTHISTORY_TABLE);
    }

     /**
      * Dropping with IF EXISTS means the following CREATE never meets an existing table, and an
      * install that lacks the table still upgrades.
      */
     public void onCreateAfterUpgrade(SQLiteDatabase db) {
       db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTHISTORY);

       // Create recent history table again
       CreateTablesOnUpgrade(db);
    }


    /**
     * Finds the login row by contact number and overwrites name, email, number and profile image,
     * stamping created_at with the current UTC time; userid and countrycode are left as they were.
     * The number is both the match key and a written value, so this cannot change the number. If
     * no row has the number, zero rows change and nothing is inserted.
     */
    public void updateUser(String name, String email, String contactNo, String profileimage) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_EMAIL, email);
        values.put(KEY_CONTACTNO, contactNo);
        values.put(KEY_PROFILEIMAGE, profileimage);
        values.put(KEY_CREATED_AT, GlobalClass.getCurrentDateTimeUTC());


        // String.valueOf leaves a String as it is, but a null number becomes the text "null",
        // which matches only a row holding that text.
        db.update(TABLE_LOGIN, values, KEY_CONTACTNO+" =?", new String[]{String.valueOf(contactNo)});
        db.close(); // Closing database connection
    }
    /**
     *
     * Storing user details in database
     * */
    public void addUser(int userID, String name, String email,String contactNumber, String profileimage,String countryCode) {
        // Inserts without clearing existing rows, so getUserDetails then returns whichever row the
        // query yields first. A repeated email or number breaks the UNIQUE constraint; insert then
        // returns -1, which is not checked, so the call adds nothing and reports no error.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_USERID, userID);
        values.put(KEY_NAME, name);
        values.put(KEY_EMAIL, email);

        values.put(KEY_CONTACTNO, contactNumber);
        values.put(KEY_PROFILEIMAGE, profileimage);
        values.put(KEY_COUNTRYCODE, countryCode);

        values.put(KEY_CREATED_AT, GlobalClass.getCurrentDateTimeUTC());

        // Inserting Row
        db.insert(TABLE_LOGIN, null, values);
        db.close(); // Closing database connection
    }
 
    /**
     * Getting user data from database
     * */
    public HashMap<String, String> getUserDetails() {
        // Returns an empty map when login has no rows, and otherwise the first row only, keyed by
        // the column names. Values come from positions 1 to 7, userid through countrycode; the
        // local id at position 0 is skipped. userid is read with getString, so it arrives as text
        // such as "42".
        HashMap<String, String> user = new HashMap<String, String>();
        String selectQuery = "SELECT  * FROM " + TABLE_LOGIN;
 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            user.put("userid", cursor.getString(1));
            user.put("name", cursor.getString(2));
            user.put("email", cursor.getString(3));
            user.put("contactno", cursor.getString(4));
            user.put("profileimage", cursor.getString(5));
            user.put("created_at", cursor.getString(6));
            user.put("countrycode", cursor.getString(7));

        }
        cursor.close();
        db.close();
 
        return user;
    }
 
    /**
     * Getting number of rows in login table
     * */
    public int getRowCount() {
        // Counts by loading every login row into a cursor and reading getCount; an empty table
        // gives 0.
        String countQuery = "SELECT  * FROM " + TABLE_LOGIN;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int rowCount = cursor.getCount();
        db.close();
        cursor.close();
 
        // return row count
        return rowCount;
    }
 
    /**
     * Delete all rows from login table
     * */
    public void deleteUsers() {
        // Removes every login row but keeps the table, so addUser can be called right after.
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete All Rows
        db.delete(TABLE_LOGIN, null, null);
        db.close();
    }

    //---------------------------------------------------------------------

    /**
     *
     * Storing Contact details in database
     * */
    public void addContacts( UserContactInfo phoneContactInfo) {
        // Inserts one contact without checking for an existing row with the same number or user
        // id, so calling it twice gives two rows. The profile image is stored through toString, so
        // it must be non-null.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ContactUserID, phoneContactInfo.ContactUserId);
        values.put(KEY_ContactName, phoneContactInfo.ContactName);
        values.put(KEY_ContactNumber, phoneContactInfo.ContactNumber);
        values.put(KEY_ContactPhoto, phoneContactInfo.ContactProfileImage.toString());
        if (phoneContactInfo.HasInstalled){
            values.put(KEY_HasInstalled, 1);
        }
        else{
            values.put(KEY_HasInstalled, 0);
        }

        // Inserting Row
        db.insert(TABLE_CONTACTS, null, values);
        db.close(); // Closing database connection
    }
    /**
     * Empties contacts outside any transaction, with the same effect as deleteContacts.
     */
    public void ClearContacts(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CONTACTS, null, null);
        db.close();
    }
    /**
     * Replaces the whole contacts table with the list in one transaction: a delete, then one
     * reused compiled insert per item. Ids are list position plus one, so a list of 250 contacts
     * is stored as ids 1 to 250. An empty list leaves the table empty.
     */
    public void UpdateContacts(List<UserContactInfo> phoneContactlist){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_CONTACTS, null, null);

            // Positional VALUES with six placeholders and no column list, so the binding order
            // must match the column order in CreateTables, starting with the id.
            String sql = "INSERT INTO " + TABLE_CONTACTS +" VALUES (?,?,?,?,?,?)";
            SQLiteStatement statement = db.compileStatement(sql);
            for (int i = 0; i < phoneContactlist.size(); i++) {
                UserContactInfo userContactInfo = phoneContactlist.get(i);
                // clearBindings resets the previous contact's values before the next six binds,
                // which lets one compiled statement serve every item.
                statement.clearBindings();
                statement.bindLong(1, i + 1);
                statement.bindLong(2, userContactInfo.ContactUserId);
                // bindString throws IllegalArgumentException for null, so every contact needs a
                // non-null name and number. The exception is caught below and logged, and the
                // delete is rolled back with the inserts, so the old contacts stay.
                statement.bindString(3, userContactInfo.ContactName);
                statement.bindString(4, userContactInfo.ContactNumber);
                // A null profile image throws NullPointerException at toString and follows the
                // same rollback path as a null name.
                statement.bindString(5, userContactInfo.ContactProfileImage.toString());

                statement.bindLong(6, userContactInfo.HasInstalled ? 1 : 0);

                statement.execute();
            }
            // Reached only after every row is inserted. endTransaction in finally then commits, or
            // rolls back if this line never ran.
            db.setTransactionSuccessful();
        }catch(Exception ex){
            Log.d(TAG, ex.getMessage());
        }finally {
            db.endTransaction();
            // Closing inside finally means the database closes whether the batch commits or rolls
            // back.
            db.close();
        }
    }
    /**
     * Returns every contact as the light object in whatever order SQLite yields the rows, with no
     * ORDER BY as getContacts has. An empty table gives an empty list.
     */
    public ArrayList<UserContactLight> getContactsArray(){
        ArrayList<UserContactLight> PhoneContactlist = new ArrayList<UserContactLight>();
        String selectQuery = "SELECT  * FROM " + TABLE_CONTACTS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()){
                UserContactLight phoneContactInfo = new UserContactLight();
                // Positions 1 to 5 are contactUserID, name, number, photo and the installed flag,
                // and only a stored 1 counts as installed.
                phoneContactInfo.ContactUserId = cursor.getInt(1);
                phoneContactInfo.ContactName = cursor.getString(2);
                phoneContactInfo.ContactNumber = cursor.getString(3);
                phoneContactInfo.ContactProfileImage = cursor.getString(4);
                phoneContactInfo.HasInstalled = cursor.getInt(5) == 1;

                PhoneContactlist.add(phoneContactInfo);
                cursor.moveToNext();
            }

        }
        cursor.close();
        db.close();

        return PhoneContactlist;
    }
    /**
     * Looks a contact up by the contactUserID column, not by the table's own contactID. When
     * nothing matches, it returns a fresh UserContactLight with default field values instead of
     * null; when several rows share the id, the first row read is used.
     */
    public UserContactLight getContactByContactId(int ContactId){
        UserContactLight userContactLight = new UserContactLight();
        // The int is joined into the SQL text, so 42 gives WHERE contactUserID=42.
        String selectQuery = "SELECT  * FROM " + TABLE_CONTACTS+ " WHERE "+KEY_ContactUserID +"="+ContactId;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
                userContactLight.ContactUserId = cursor.getInt(1);
                userContactLight.ContactName = cursor.getString(2);
                userContactLight.ContactNumber = cursor.getString(3);
                userContactLight.ContactProfileImage = cursor.getString(4);
                userContactLight.HasInstalled = cursor.getInt(5) == 1;
        }
        cursor.close();
        db.close();
        return userContactLight;
    }
    /**
     * Works like getContactByContactId but matches contactNumber as bound text, exactly, so "0123"
     * and "123" count as different numbers here.
     */
    public UserContactLight getContactByContactNumber(String ContactNumber){
        UserContactLight userContactLight = new UserContactLight();
        String selectQuery = "SELECT  * FROM " + TABLE_CONTACTS+ " WHERE "+KEY_ContactNumber +"=?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(ContactNumber)});
        // Move to first row
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            userContactLight.ContactUserId = cursor.getInt(1);
            userContactLight.ContactName = cursor.getString(2);
            userContactLight.ContactNumber = cursor.getString(3);
            userContactLight.ContactProfileImage = cursor.getString(4);
            userContactLight.HasInstalled = cursor.getInt(5) == 1;
        }
        cursor.close();
        db.close();
        return userContactLight;
    }


    /**
     * Getting contacts from database, installed first, then by name
     * */
    public List<UserContactInfo> getContacts() {
        List<UserContactInfo> PhoneContactlist = new ArrayList<UserContactInfo>();
        // COLLATE NOCASE folds ASCII case, so "adam" sorts before "Ben", where a binary sort would
        // put "Ben" first. Installed contacts (1) come ahead of the others (0) because of DESC.
        String selectQuery = "SELECT  * FROM " + TABLE_CONTACTS+" ORDER BY "+KEY_HasInstalled+" DESC, "+KEY_ContactName + " COLLATE NOCASE ASC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()){
                UserContactInfo phoneContactInfo = new UserContactInfo();
                phoneContactInfo.ContactUserId = cursor.getInt(1);
                phoneContactInfo.ContactName = cursor.getString(2);
                phoneContactInfo.ContactNumber = cursor.getString(3);

                phoneContactInfo.ContactProfileImage = cursor.getString(4);
                phoneContactInfo.HasInstalled = cursor.getInt(5) == 1;

                PhoneContactlist.add(phoneContactInfo);
                cursor.moveToNext();
            }

        }
        cursor.close();
        db.close();

        return PhoneContactlist;
    }

    /**
     * Getting Contact count
     * */
    public int getContactCount() {
        // Counts contacts the same way getRowCount counts logins: all rows are loaded and getCount
        // is read.
        String countQuery = "SELECT  * FROM " + TABLE_CONTACTS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int rowCount = cursor.getCount();
        db.close();
        cursor.close();

        // return row count
        return rowCount;
    }
    /**
     * Delete all rows from contacts table
     * */
    public void deleteContacts() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete All Rows
        db.delete(TABLE_CONTACTS, null, null);
        db.close();
    }

    /**
     * Marks every contact with this number as installed and stores the given user id and photo,
     * leaving name and number untouched. If two rows share the number, both change; if none have
     * it, nothing is inserted. This method cannot set the installed flag back to 0.
     */
    public void updateContactbyContactNumber(int contactUserid, String contactNumber, String contactPhoto){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_ContactUserID, contactUserid);
        values.put(KEY_ContactPhoto, contactPhoto);
        values.put(KEY_HasInstalled, 1);

        db.update(TABLE_CONTACTS, values, KEY_ContactNumber+" =?", new String[]{String.valueOf(contactNumber)});
        db.close(); // Closing database connection

    }

    //---------------------------------------------------------------------
    /**
     *
     * Storing Recent History details in database
     * */
    public void addRecentHistory( ReceivedContactInfo receivedContactInfo) {
        // Inserts one history entry unconditionally, so repeated calls for the same person add
        // more rows; getRecentHistory later collapses them by contact number.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_RecContactName, receivedContactInfo.ContactName);
        values.put(KEY_RecUserID, receivedContactInfo.ContactUserID);
        values.put(KEY_RecContactNumber, receivedContactInfo.ContactNumber);
        values.put(KEY_RecContactPhoto, receivedContactInfo.ContactPhoto);
        values.put(KEY_RecMessageTime, receivedContactInfo.MessageTime);

        if (receivedContactInfo.IsReadPending){
            values.put(KEY_RecIsReadPending, 1);
        }
        else{
            values.put(KEY_RecIsReadPending, 0);
        }

        // Inserting Row
        db.insert(TABLE_RECENTHISTORY, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Inserts only when no row has this recUserID yet, and leaves an existing row with its old
     * message time and read flag. The lookup uses a readable connection that is closed before a
     * writable one is opened for the insert.
     */
    public void addRecentHistoryOnCondition( ReceivedContactInfo receivedContactInfo) {
        // The user id is joined into the SQL text as a number.
        String selectQuery = "SELECT  * FROM " + TABLE_RECENTHISTORY+" WHERE "+KEY_RecUserID+"="+receivedContactInfo.ContactUserID;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        boolean isNeedToAdd = false;
        if (cursor.getCount() == 0) {
            isNeedToAdd = true;
        }
        cursor.close();
        db.close();

        if(isNeedToAdd){
            SQLiteDatabase db1 = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_RecContactName, receivedContactInfo.ContactName);
            values.put(KEY_RecUserID, receivedContactInfo.ContactUserID);
            values.put(KEY_RecContactNumber, receivedContactInfo.ContactNumber);
            // Unlike addRecentHistory, the photo goes through toString here, so a null photo
            // throws NullPointerException before the insert and nothing is added.
            values.put(KEY_RecContactPhoto, receivedContactInfo.ContactPhoto.toString());
            values.put(KEY_RecMessageTime, receivedContactInfo.MessageTime);

            if (receivedContactInfo.IsReadPending){
                values.put(KEY_RecIsReadPending, 1);
            }
            else{
                values.put(KEY_RecIsReadPending, 0);
            }

            // Inserting Row
            db1.insert(TABLE_RECENTHISTORY, null, values);
            db1.close(); // Closing database connection
        }

    }

    /**
     * Rewrites the whole recenthistory table from the list inside one transaction, numbering
     * reccontactID from 1 in list order. Any exception, such as a null name, number, photo or
     * message time, is logged and rolls back the delete as well, so the previous history stays.
     */
    public void UpdateRecentHistory(List<ReceivedContactInfo> receivedContactInfoList){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_RECENTHISTORY, null, null);

            // Seven positional placeholders with no column list. They follow the CreateTables
            // order: id, user id, name, number, photo, time, read flag.
            String sql = "INSERT INTO " + TABLE_RECENTHISTORY +" VALUES (?,?,?,?,?,?,?)";
            SQLiteStatement statement = db.compileStatement(sql);
            for (int i = 0; i < receivedContactInfoList.size(); i++) {
                ReceivedContactInfo receivedContactInfo = receivedContactInfoList.get(i);
                statement.clearBindings();
                statement.bindLong(1, i + 1);
                statement.bindLong(2, receivedContactInfo.ContactUserID);
                statement.bindString(3, receivedContactInfo.ContactName);
                statement.bindString(4, receivedContactInfo.ContactNumber);
                statement.bindString(5, receivedContactInfo.ContactPhoto.toString());

                statement.bindString(6, receivedContactInfo.MessageTime);

                statement.bindLong(7, receivedContactInfo.IsReadPending ? 1 : 0);

                statement.execute();
            }
            db.setTransactionSuccessful();
        }catch(Exception ex){
            Log.d(TAG, ex.getMessage());
        }finally {
            db.endTransaction();
            db.close();
        }
    }



    /**
     * Getting recent history from database, one row per contact number
     * */
    public List<ReceivedContactInfo> getRecentHistory() {
        List<ReceivedContactInfo> receivedContactInfoList = new ArrayList<ReceivedContactInfo>();
        // GROUP BY contactNumber gives one row per distinct number, and SQLite fills the other
        // columns from one row of each group. So with two rows for one number, only one row's
        // name, time and read flag come back.
        String selectQuery = "SELECT  * FROM " + TABLE_RECENTHISTORY +" GROUP BY "+KEY_RecContactNumber;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()){
                ReceivedContactInfo receivedContactInfo = new ReceivedContactInfo();

                // User id and read flag are read as text and parsed, and a NULL in either column
                // would make parseInt throw NumberFormatException.
                receivedContactInfo.setContactUserID(Integer.parseInt(cursor.getString(1)));
                receivedContactInfo.setContactName(cursor.getString(2));
                receivedContactInfo.setContactNumber(cursor.getString(3));
                receivedContactInfo.setContactPhoto(cursor.getString(4));
                receivedContactInfo.setMessageTime(cursor.getString(5));

                if (Integer.parseInt(cursor.getString(6)) == 1){
                    receivedContactInfo.setIsReadPending(true);
                }else{
                    receivedContactInfo.setIsReadPending(false);
                }

                // MessageTimeInObj is filled from the text set into MessageTime just above, so
                // both forms of the time are kept on the object.
                receivedContactInfo.MessageTimeInObj = GlobalClass.ConvertDateTimeFromString(receivedContactInfo.MessageTime);
                receivedContactInfoList.add(receivedContactInfo);
                cursor.moveToNext();
            }

        }
        cursor.close();
        db.close();

        return receivedContactInfoList;
    }

    /**
     * Getting recent history count
     * */
    public int getRecHistoryCount() {
        // Counts raw rows, not grouped ones, so the result can exceed the size of
        // getRecentHistory's list: three rows for one number count 3 here but give 1 entry there.
        String countQuery = "SELECT  * FROM " + TABLE_RECENTHISTORY;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int rowCount = cursor.getCount();
        db.close();
        cursor.close();

        // return row count
        return rowCount;
    }
    /**
     * Delete all rows from recent history table
     * */
    public void deleteRecHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete All Rows
        db.delete(TABLE_RECENTHISTORY, null, null);
        db.close();
    }

    /**
     * Removes every history row for this user id, including duplicates added by addRecentHistory;
     * an id with no rows deletes nothing.
     */
    public void deleteRecHistoryById(int PersonUserId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_RECENTHISTORY, KEY_RecUserID+ "=?",new String[]{String.valueOf(PersonUserId)});
        db.close();
    }

    //---------------------------------------------------------------------
    /**
     *
     * Storing LocationBuzz details in database
     * */
    public void addtoLocationBuzzQueue( LocationBuzzQueue locationBuzzQueue) {
        // Inserts one location buzz row and leaves locationbuzzid to AUTOINCREMENT. Unlike the
        // batch inserts, it takes the sent flag, the queued flag and the arrived time from the
        // object. A bind failure is caught and logged, and the transaction is not committed, so
        // nothing is written.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // The column list and placeholders must match: 17 names, 17 question marks, bound by
            // position 1 to 17 below.
            String sql = "INSERT INTO " + TABLE_LOCATIONBUZZ +
                    "("+KEY_LocBuzzerID+", "+KEY_LocContactUserID+","+KEY_LocContactUserNumber+","+KEY_LocContactUserName+","+
                    KEY_LocContactUserPhoto+","+KEY_LocGivenPlaceName+","+KEY_LocPlaceName+","+KEY_LocPlaceAddress+","+
                    KEY_LocPlaceLat+","+KEY_LocPlaceLong+","+KEY_IsLocBuzzSend+","+KEY_LocIsRepeat+","+KEY_LocRepeatDays+","+
                    KEY_LocLastSentTime+","+KEY_LocIsNeedToUpdateWhenNoLocation+","+KEY_LocIsLocationBuzzQueued+","+KEY_LocLocationBuzzQueuedTime+") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            SQLiteStatement statement = db.compileStatement(sql);
            statement.clearBindings();
            statement.bindLong(1, locationBuzzQueue.BuzzerId);
            statement.bindLong(2, locationBuzzQueue.ContactUserID);

            // bindString rejects null, so contact number and name, place names, address, repeat
            // days, last send time and arrived time all need values; a null ends in the catch
            // below.
            statement.bindString(3, locationBuzzQueue.ContactNumber);
            statement.bindString(4, locationBuzzQueue.ContactName);
            statement.bindString(5, locationBuzzQueue.ContactPhoto.toString());
            statement.bindString(6, locationBuzzQueue.GivenPlaceName);
            statement.bindString(7, locationBuzzQueue.PlaceName);
            statement.bindString(8, locationBuzzQueue.PlaceAddress);
            // Coordinates are bound as text, 12.5 as "12.5". The same double always gives the same
            // text, and getLocationBuzzQueueGroupBy depends on that when grouping.
            statement.bindString(9, String.valueOf(locationBuzzQueue.Latitude));
            statement.bindString(10, String.valueOf(locationBuzzQueue.Longitude));
            if (locationBuzzQueue.isBuzzSend){
                statement.bindLong(11, 1);
            }else{
                statement.bindLong(11, 0);
            }
            if (locationBuzzQueue.isRepeat){
                statement.bindLong(12, 1);
            }else{
                statement.bindLong(12, 0);
            }

            statement.bindString(13, locationBuzzQueue.repeatDays);
            statement.bindString(14, locationBuzzQueue.lastSendTime);
            if (locationBuzzQueue.IsNeedToUpdateWhenNoLocation){
                statement.bindLong(15, 1);
            }else{
                statement.bindLong(15, 0);
            }

            if (locationBuzzQueue.isLocationBuzzQueued){
                statement.bindLong(16, 1);
            }else{
                statement.bindLong(16, 0);
            }
            // arrivedTime fills the queued time column.
            statement.bindString(17, locationBuzzQueue.arrivedTime);

            statement.execute();
            db.setTransactionSuccessful();
        }catch(Exception ex){
            Log.d(TAG, ex.getMessage());
        }finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Appends a batch of rows in one transaction without deleting existing ones. Each row is
     * stored as not sent and not queued, whatever the object's flags. The queued time stays NULL
     * because it is not in the column list. If any item fails to bind, the whole batch rolls back.
     */
    public void AddLocationBuzzQueueHistory(List<LocationBuzzQueue> locationBuzzQueues){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "INSERT INTO " + TABLE_LOCATIONBUZZ +
                    "("+KEY_LocBuzzerID+", "+KEY_LocContactUserID+","+KEY_LocContactUserNumber+","+KEY_LocContactUserName+","+
                    KEY_LocContactUserPhoto+","+KEY_LocGivenPlaceName+","+KEY_LocPlaceName+","+KEY_LocPlaceAddress+","+
                    KEY_LocPlaceLat+","+KEY_LocPlaceLong+","+KEY_IsLocBuzzSend+","+KEY_LocIsRepeat+","+KEY_LocRepeatDays+","+
                    KEY_LocLastSentTime+","+KEY_LocIsNeedToUpdateWhenNoLocation+","+KEY_LocIsLocationBuzzQueued +") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            SQLiteStatement statement = db.compileStatement(sql);
            for (int i = 0; i < locationBuzzQueues.size(); i++) {
                LocationBuzzQueue locationBuzzQueue = locationBuzzQueues.get(i);
                statement.clearBindings();
                statement.bindLong(1, locationBuzzQueue.BuzzerId);
                statement.bindLong(2, locationBuzzQueue.ContactUserID);

                statement.bindString(3, locationBuzzQueue.ContactNumber);
                statement.bindString(4, locationBuzzQueue.ContactName);
                statement.bindString(5, locationBuzzQueue.ContactPhoto.toString());
                statement.bindString(6, locationBuzzQueue.GivenPlaceName);
                statement.bindString(7, locationBuzzQueue.PlaceName);
                statement.bindString(8, locationBuzzQueue.PlaceAddress);
                statement.bindString(9, String.valueOf(locationBuzzQueue.Latitude));
                statement.bindString(10, String.valueOf(locationBuzzQueue.Longitude));
                // isbuzzsend is forced to 0 for every appended row.
                statement.bindLong(11, 0);

                if (locationBuzzQueue.isRepeat){
                    statement.bindLong(12, 1);
                }else{
                    statement.bindLong(12, 0);
                }

                statement.bindString(13, locationBuzzQueue.repeatDays);
                statement.bindString(14, locationBuzzQueue.lastSendTime);
                if (locationBuzzQueue.IsNeedToUpdateWhenNoLocation){
                    statement.bindLong(15, 1);
                }else{
                    statement.bindLong(15, 0);
                }
                // isLocationBuzzQueued is forced to 0, so new rows can appear in
                // getLocationBuzzQueueGroupBy as long as their sent and no-location flags match.
                statement.bindLong(16, 0);

                statement.execute();
            }
            db.setTransactionSuccessful();
        }catch(Exception ex){
            Log.d(TAG, ex.getMessage());
        }finally {
            db.endTransaction();
            db.close();
        }
    }
    /**
     * Replaces the whole locationbuzz table with the list in one transaction. Each object's sent
     * flag is kept, but the queued flag is reset to 0 and the queued time left NULL. New rows get
     * fresh AUTOINCREMENT ids, so ids held before the call no longer point at these rows: after
     * rows 1 to 5 are replaced, the first new row is 6.
     */
    public void UpdateLocationBuzzQueueHistory(List<LocationBuzzQueue> locationBuzzQueues){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_LOCATIONBUZZ, null, null);

            String sql = "INSERT INTO " + TABLE_LOCATIONBUZZ +
                        "("+KEY_LocBuzzerID+", "+KEY_LocContactUserID+","+KEY_LocContactUserNumber+","+KEY_LocContactUserName+","+
                        KEY_LocContactUserPhoto+","+KEY_LocGivenPlaceName+","+KEY_LocPlaceName+","+KEY_LocPlaceAddress+","+
                        KEY_LocPlaceLat+","+KEY_LocPlaceLong+","+KEY_IsLocBuzzSend+","+KEY_LocIsRepeat+","+KEY_LocRepeatDays+","+
                        KEY_LocLastSentTime+","+KEY_LocIsNeedToUpdateWhenNoLocation+","+KEY_LocIsLocationBuzzQueued +") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            SQLiteStatement statement = db.compileStatement(sql);
            for (int i = 0; i < locationBuzzQueues.size(); i++) {
                LocationBuzzQueue locationBuzzQueue = locationBuzzQueues.get(i);
                statement.clearBindings();

                statement.bindLong(1, locationBuzzQueue.BuzzerId);
                statement.bindLong(2, locationBuzzQueue.ContactUserID);

                statement.bindString(3, locationBuzzQueue.ContactNumber);
                statement.bindString(4, locationBuzzQueue.ContactName);
                statement.bindString(5, locationBuzzQueue.ContactPhoto.toString());
                statement.bindString(6, locationBuzzQueue.GivenPlaceName);
                statement.bindString(7, locationBuzzQueue.PlaceName);
                statement.bindString(8, locationBuzzQueue.PlaceAddress);
                statement.bindString(9, String.valueOf(locationBuzzQueue.Latitude));
                statement.bindString(10, String.valueOf(locationBuzzQueue.Longitude));
                if (locationBuzzQueue.isBuzzSend){
                    statement.bindLong(11, 1);
                }else{
                    statement.bindLong(11, 0);
                }

                if (locationBuzzQueue.isRepeat){
                    statement.bindLong(12, 1);
                }else{
                    statement.bindLong(12, 0);
                }

                statement.bindString(13, locationBuzzQueue.repeatDays);
                statement.bindString(14, locationBuzzQueue.lastSendTime);
                if (locationBuzzQueue.IsNeedToUpdateWhenNoLocation){
                    statement.bindLong(15, 1);
                }else{
                    statement.bindLong(15, 0);
                }
                statement.bindLong(16, 0);

                statement.execute();
            }
            db.setTransactionSuccessful();
        }catch(Exception ex){
            Log.d(TAG, ex.getMessage());
        }finally {
            db.endTransaction();
            db.close();
        }
    }
    /**
     * Sets the sent flag, repeat days and the no-location flag on one row chosen by
     * locationbuzzid, leaving the repeat flag, buzzer id and queued state untouched. The flag pair
     * decides visibility: IsSent true with IsNeedToUpdateWhenNoLocation false takes the row out of
     * both filtered queries, while false/false or true/true keeps it in.
     */
    public void updateLocationBuzzbyId(int locationBuzzQueueId, boolean IsSent, boolean IsNeedToUpdateWhenNoLocation, String repeatDays){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (IsSent){
            values.put(KEY_IsLocBuzzSend, 1);
        }else{
            values.put(KEY_IsLocBuzzSend, 0);
        }
        values.put(KEY_LocRepeatDays, repeatDays);
        if (IsNeedToUpdateWhenNoLocation){
            values.put(KEY_LocIsNeedToUpdateWhenNoLocation, 1);
        }else{
            values.put(KEY_LocIsNeedToUpdateWhenNoLocation, 0);
        }

        // The id is joined into the WHERE text and no args are passed; an id with no row changes
        // nothing.
        db.update(TABLE_LOCATIONBUZZ, values, KEY_LocationBuzzID+" ="+locationBuzzQueueId, null);
        db.close(); // Closing database connection

    }
    /**
     * Works like updateLocationBuzzbyId but also writes the repeat flag.
     */
    public void updateLocationBuzzbyIdWhenOffline(int locationBuzzQueueId, boolean IsSent,boolean isRepeat, boolean IsNeedToUpdateWhenNoLocation, String repeatDays){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (isRepeat){
            values.put(KEY_LocIsRepeat, 1);
        }else{
            values.put(KEY_LocIsRepeat, 0);
        }
        if (IsSent){
            values.put(KEY_IsLocBuzzSend, 1);
        }else{
            values.put(KEY_IsLocBuzzSend, 0);
        }
        values.put(KEY_LocRepeatDays, repeatDays);
        if (IsNeedToUpdateWhenNoLocation){
            values.put(KEY_LocIsNeedToUpdateWhenNoLocation, 1);
        }else{
            values.put(KEY_LocIsNeedToUpdateWhenNoLocation, 0);
        }

        db.update(TABLE_LOCATIONBUZZ, values, KEY_LocationBuzzID+" ="+locationBuzzQueueId, null);
        db.close(); // Closing database connection

    }

    /**
     * Gives one row a new buzzer id and clears its queued flag, so getLocationBuzzQueueGroupBy can
     * pick the row up again if its sent and no-location flags match. Later deletes by buzzer id
     * must use the new value.
     */
    public void updateBuzzerIdByLocationBuzzId(int locationBuzzQueueId, int newBuzzerId){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_LocBuzzerID, newBuzzerId);
        values.put(KEY_LocIsLocationBuzzQueued, 0);

        db.update(TABLE_LOCATIONBUZZ, values, KEY_LocationBuzzID+" ="+locationBuzzQueueId, null);
        db.close(); // Closing database connection

    }

    /**
     * Marks the row with the object's LocationBuzzQueueId as queued and records arrivedTime. This
     * hides the row from getLocationBuzzQueueGroupBy but not from
     * getLocationBuzzQueueLocationService. Only the id is taken from the object.
     */
    public void updateIsQueuedByLocationBuzzId(LocationBuzzQueue locationBuzzQueue, String arrivedTime){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_LocIsLocationBuzzQueued, 1);
        values.put(KEY_LocLocationBuzzQueuedTime, arrivedTime);

        db.update(TABLE_LOCATIONBUZZ, values, KEY_LocationBuzzID+" ="+locationBuzzQueue.LocationBuzzQueueId, null);
        db.close(); // Closing database connection
    }

    /**
     * The ids are matched against the location buzz id column. The
     * string is split on commas, the separator GROUP_CONCAT uses by default, so "3,7,12" deletes
     * up to three rows. An empty string gives one empty id, which matches nothing.
     */
    public void deleteLocationBuzzByLocationBuzzId(String locationBuzzQueueId) {
        // split keeps inner empty pieces, so "3,,7" tries "3", "" and "7", but it drops trailing
        // ones, so "3,7," yields two ids. A null string throws NullPointerException here, before
        // the database is opened.
        String[] ids = locationBuzzQueueId.split(",");

        SQLiteDatabase db = this.getWritableDatabase();
        // Delete each comma-separated location buzz id
        for (int i = 0 ; i < ids.length;i++){
            // Each id is bound as text, and the INTEGER column's affinity converts it, so "7"
            // matches the row with id 7.
            if (db.delete(TABLE_LOCATIONBUZZ, KEY_LocationBuzzID+ "=?",new String[]{ids[i]}) > 0){

            }
        }
        db.close();
    }

    /**
     * Deletes every row whose buzzerid equals any of the comma-separated values, such as the
     * concatenated buzzer ids from getLocationBuzzQueueGroupBy. One buzzer id can match several
     * rows, and the deletes run one by one with no transaction around them.
     */
    public void deleteLocationBuzzesByBuzzerId(String BuzzerId) {
        String[] ids = BuzzerId.split(",");

        SQLiteDatabase db = this.getWritableDatabase();
        // Delete each comma-separated buzzer id
        for (int i = 0 ; i < ids.length;i++){
            if (db.delete(TABLE_LOCATIONBUZZ, KEY_LocBuzzerID+ "=?",new String[]{ids[i]}) > 0){

            }
        }
        db.close();
    }

    /**
     * Returns full rows whose sent flag and no-location flag are equal, both 0 or both 1, whatever
     * their queued state. Ids, flags and coordinates are parsed from text, so a NULL in any of
     * those columns would throw during parsing. The queued time is NULL for rows from the batch
     * inserts and comes back as null.
     */
    public List<LocationBuzzQueue> getLocationBuzzQueueLocationService() {
        List<LocationBuzzQueue> locationBuzzQueues = new ArrayList<LocationBuzzQueue>();
        String selectQuery = "SELECT  * FROM " + TABLE_LOCATIONBUZZ + " WHERE ("+KEY_IsLocBuzzSend+"=0 AND "+KEY_LocIsNeedToUpdateWhenNoLocation+"=0) OR ("+KEY_IsLocBuzzSend+"=1 AND "+KEY_LocIsNeedToUpdateWhenNoLocation+"=1)";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()){
                LocationBuzzQueue locationBuzzQueue = new LocationBuzzQueue();

                locationBuzzQueue.LocationBuzzQueueId = Integer.parseInt(cursor.getString(0));
                locationBuzzQueue.BuzzerId = Integer.parseInt(cursor.getString(1));
                locationBuzzQueue.ContactUserID = Integer.parseInt(cursor.getString(2));
                locationBuzzQueue.ContactNumber = cursor.getString(3);
                locationBuzzQueue.ContactName = cursor.getString(4);
                locationBuzzQueue.ContactPhoto = cursor.getString(5);
                locationBuzzQueue.GivenPlaceName = cursor.getString(6);
                locationBuzzQueue.PlaceName = cursor.getString(7);
                locationBuzzQueue.PlaceAddress = cursor.getString(8);
                // Coordinates come back from their text form, so "12.5" parses to 12.5.
                locationBuzzQueue.Latitude = Double.parseDouble(cursor.getString(9));
                locationBuzzQueue.Longitude = Double.parseDouble(cursor.getString(10));
                if (Integer.parseInt(cursor.getString(11)) == 1){
                    locationBuzzQueue.isBuzzSend = true;
                }else{
                    locationBuzzQueue.isBuzzSend = false;
                }

                if (Integer.parseInt(cursor.getString(12)) == 1){
                    locationBuzzQueue.isRepeat = true;
                }else{
                    locationBuzzQueue.isRepeat = false;
                }
                locationBuzzQueue.repeatDays = cursor.getString(13);
                locationBuzzQueue.lastSendTime = cursor.getString(14);

                if (Integer.parseInt(cursor.getString(15)) == 1){
                    locationBuzzQueue.IsNeedToUpdateWhenNoLocation = true;
                }else{
                    locationBuzzQueue.IsNeedToUpdateWhenNoLocation = false;
                }

                if (Integer.parseInt(cursor.getString(16)) == 1){
                    locationBuzzQueue.isLocationBuzzQueued = true;
                }else{
                    locationBuzzQueue.isLocationBuzzQueued = false;
                }

                locationBuzzQueue.arrivedTime = cursor.getString(17);

                locationBuzzQueues.add(locationBuzzQueue);
                cursor.moveToNext();
            }

        }
        cursor.close();
        db.close();

        return locationBuzzQueues;
    }

    /**
     * Returns every locationbuzz row with no filter, mapped by the same positions as
     * getLocationBuzzQueueLocationService, in the order SQLite yields them.
     */
    public List<LocationBuzzQueue> getLocationBuzzQueue() {
        List<LocationBuzzQueue> locationBuzzQueues = new ArrayList<LocationBuzzQueue>();
        String selectQuery = "SELECT  * FROM " + TABLE_LOCATIONBUZZ;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()){
                LocationBuzzQueue locationBuzzQueue = new LocationBuzzQueue();

                locationBuzzQueue.LocationBuzzQueueId = Integer.parseInt(cursor.getString(0));
                locationBuzzQueue.BuzzerId = Integer.parseInt(cursor.getString(1));
                locationBuzzQueue.ContactUserID = Integer.parseInt(cursor.getString(2));
                locationBuzzQueue.ContactNumber = cursor.getString(3);
                locationBuzzQueue.ContactName = cursor.getString(4);
                locationBuzzQueue.ContactPhoto = cursor.getString(5);
                locationBuzzQueue.GivenPlaceName = cursor.getString(6);
                locationBuzzQueue.PlaceName = cursor.getString(7);
                locationBuzzQueue.PlaceAddress = cursor.getString(8);
                locationBuzzQueue.Latitude = Double.parseDouble(cursor.getString(9));
                locationBuzzQueue.Longitude = Double.parseDouble(cursor.getString(10));
                if (Integer.parseInt(cursor.getString(11)) == 1){
                    locationBuzzQueue.isBuzzSend = true;
                }else{
                    locationBuzzQueue.isBuzzSend = false;
                }

                if (Integer.parseInt(cursor.getString(12)) == 1){
                    locationBuzzQueue.isRepeat = true;
                }else{
                    locationBuzzQueue.isRepeat = false;
                }
                locationBuzzQueue.repeatDays = cursor.getString(13);
                locationBuzzQueue.lastSendTime = cursor.getString(14);

                if (Integer.parseInt(cursor.getString(15)) == 1){
                    locationBuzzQueue.IsNeedToUpdateWhenNoLocation = true;
                }else{
                    locationBuzzQueue.IsNeedToUpdateWhenNoLocation = false;
                }
                if (Integer.parseInt(cursor.getString(16)) == 1){
                    locationBuzzQueue.isLocationBuzzQueued = true;
                }else{
                    locationBuzzQueue.isLocationBuzzQueued = false;
                }
                locationBuzzQueue.arrivedTime = cursor.getString(17);
                locationBuzzQueues.add(locationBuzzQueue);
                cursor.moveToNext();
            }

        }
        cursor.close();
        db.close();

        return locationBuzzQueues;
    }

    /**
     * Collapses pending rows that share exact latitude and longitude text into one LocationBuzz;
     * pending means not queued and with equal sent and no-location flags. The first six columns
     * are GROUP_CONCAT lists, so rows 3, 7 and 12 at one place give "3,7,12", along with matching
     * buzzer, user, number, name and photo lists. The place and flag columns are bare, so SQLite
     * takes them from one row of the group.
     */
    public List<LocationBuzz> getLocationBuzzQueueGroupBy() {
        List<LocationBuzz> locationBuzzes = new ArrayList<LocationBuzz>();
        // GROUP_CONCAT skips NULLs and, by default, separates values with a comma and no space, so
        // a name or number that itself contains a comma splits into extra pieces when the list is
        // taken apart.
        String selectQuery = "SELECT GROUP_CONCAT("+ KEY_LocationBuzzID +"), GROUP_CONCAT("+ KEY_LocBuzzerID +"), GROUP_CONCAT("+ KEY_LocContactUserID +"), GROUP_CONCAT("+ KEY_LocContactUserNumber +"), GROUP_CONCAT("+ KEY_LocContactUserName +"), GROUP_CONCAT("+ KEY_LocContactUserPhoto +"), "+ KEY_LocGivenPlaceName +", "+ KEY_LocPlaceName +", "+ KEY_LocPlaceAddress +", "+ KEY_LocPlaceLat +", "+ KEY_LocPlaceLong +", "+ KEY_IsLocBuzzSend +", "+ KEY_LocIsRepeat +", "+ KEY_LocRepeatDays +", "+ KEY_LocLastSentTime +", "+ KEY_LocIsNeedToUpdateWhenNoLocation +" FROM "+ TABLE_LOCATIONBUZZ +" WHERE ("+KEY_IsLocBuzzSend+"=0 AND "+KEY_LocIsNeedToUpdateWhenNoLocation+"=0 AND "+KEY_LocIsLocationBuzzQueued+"=0) OR ("+KEY_IsLocBuzzSend+"=1 AND "+KEY_LocIsNeedToUpdateWhenNoLocation+"=1 AND "+KEY_LocIsLocationBuzzQueued+"=0) GROUP BY "+ KEY_LocPlaceLat +", "+ KEY_LocPlaceLong +"";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()){
                LocationBuzz locationBuzzQueue = new LocationBuzz();

                // Ids, buzzer ids and user ids stay comma-separated strings here rather than
                // numbers.
                locationBuzzQueue.LocationBuzzQueueId = cursor.getString(0);
                locationBuzzQueue.BuzzerId = cursor.getString(1);
                locationBuzzQueue.ContactUserID = cursor.getString(2);
                locationBuzzQueue.ContactNumber = cursor.getString(3);
                locationBuzzQueue.ContactName = cursor.getString(4);
                locationBuzzQueue.ContactPhoto = cursor.getString(5);
                locationBuzzQueue.GivenPlaceName = cursor.getString(6);
                locationBuzzQueue.PlaceName = cursor.getString(7);
                locationBuzzQueue.PlaceAddress = cursor.getString(8);
                // The grouped latitude and longitude text is identical for every row in the group,
                // so parsing it gives the shared place.
                locationBuzzQueue.Latitude = Double.parseDouble(cursor.getString(9));
                locationBuzzQueue.Longitude = Double.parseDouble(cursor.getString(10));
                if (Integer.parseInt(cursor.getString(11)) == 1){
                    locationBuzzQueue.isBuzzSend = true;
                }else{
                    locationBuzzQueue.isBuzzSend = false;
                }

                if (Integer.parseInt(cursor.getString(12)) == 1){
                    locationBuzzQueue.isRepeat = true;
                }else{
                    locationBuzzQueue.isRepeat = false;
                }
                locationBuzzQueue.repeatDays = cursor.getString(13);
                locationBuzzQueue.lastSendTime = cursor.getString(14);

                locationBuzzes.add(locationBuzzQueue);
                cursor.moveToNext();
            }

        }
        cursor.close();
        db.close();

        return locationBuzzes;
    }

    /**
     * Counts rows with isbuzzsend 0 and ignores the no-location and queued flags, so the count can
     * differ from either filtered list. An unsent row with the no-location flag set to 1 counts
     * here but is returned by neither filtered query.
     */
    public int getLocationBuzzQueueCount() {
        String selectQuery = "SELECT  * FROM " + TABLE_LOCATIONBUZZ + " WHERE "+KEY_IsLocBuzzSend+"=0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int rowCount = cursor.getCount();
        db.close();
        cursor.close();

        // return row count
        return rowCount;
    }

    /**
     * Empties locationbuzz; with AUTOINCREMENT, the next inserted row still gets an id above the
     * highest used before.
     */
    public void deleteLocationBuzzQueue() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete All Rows
        db.delete(TABLE_LOCATIONBUZZ, null, null);
        db.close();
    }


}
