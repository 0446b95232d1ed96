package helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * SessionManager class which is handling {@link SharedPreferences} and {@link
 * SharedPreferences.Editor}
 * in this class we store the keys KEY_IS_LOGGEDIN and KEY_NUMBER
 */
public class SessionManager {

    private static String TAG = SessionManager.class.getSimpleName();

    private static final String PREF_NAME = "BuzzerLogin";
    private static final String PREF_NUMBER = "BuzzerNumber";
    private static final String KEY_IS_LOGGEDIN = "isLoggedIn";
    private static final String KEY_NUMBER = "phoneNumber";

    Context _context;
    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    SharedPreferences pref;
    SharedPreferences prefNumber;
    SharedPreferences.Editor editor;
    SharedPreferences.Editor editorNumber;

    /*
     * Public constructor for initializing all the {@link SharedPreferences}
        * and {@link SharedPreferences.Editor}
     * @param {@link Context} context
     */
    public SessionManager(Context context) {

        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // The login flag and the phone number live in two separate preference files, so each can
        // be written or cleared without touching the other.
        prefNumber = _context.getSharedPreferences(PREF_NUMBER, PRIVATE_MODE);
        // Each editor is created once here and reused for every later write.
        editor = pref.edit();
        editorNumber = prefNumber.edit();
    }

    /**
     * This method is setting the boolean value isLoggedIN in {@link SharedPreferences.Editor}
     *
     * @param isLoggedIn The boolean value to set
     */
    public void setLogin(boolean isLoggedIn) {

        // commit() writes synchronously, so isLoggedIn() reads the new value straight after this
        // call.
        editor.putBoolean(KEY_IS_LOGGEDIN, isLoggedIn);
        // commit changes
        editor.commit();

        Log.d(TAG, "User login session modified!");
    }

    /**
     * This method is setting the String phoneNumber to sharedPreferences
     *
     * @param strNumber {String} the phone number to be stored into the SharedPreferences
     */
    public void setNumber(String strNumber) {

        editorNumber.putString(KEY_NUMBER, strNumber);
        // commit changes
        editorNumber.commit();


    }

    /**
     * getter method for to check if the user successfully logged in
     *
     * @return {boolean} to notify the user login value
     */
    public boolean isLoggedIn() {
        // Returns false until setLogin has been called at least once.
        return pref.getBoolean(KEY_IS_LOGGEDIN, false);
    }

    /**
     * getter method to get the number
     * @return {String} the number of the user
     */
    public String getMyNumber() {
        // Returns an empty string rather than null when no number has been stored.
        return prefNumber.getString(KEY_NUMBER, "");
    }


}
