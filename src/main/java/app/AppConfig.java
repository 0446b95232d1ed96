/*
 * Holds the app's shared settings as public static strings: a feedback address, the backend
 * endpoint URLs, a project id and a message key, all read directly by other classes without
 * creating an instance.
 */
package app;

public class AppConfig {

    public static String FEEDBACK_EMAIL = "contact@mail.example";

    /**
     * These URL fields are static but not final, so code can reassign them at runtime and every
     * later reader sees the new value.
     */
    public static String URL_LOGIN = "http://backend.example/api/login";
    public static String URL_BUZZERSEND = "http://backend.example/api/SendBuzzerVC6";
    public static String URL_BUZZERSAVELOCATION = "http://backend.example/api/SaveLocationBuzzVC6";
    public static String URL_BUZZERSENDLOCATION = "http://backend.example/api/SendLocationBuzzVC6";
    public static String URL_BUZZERSENDOFFLINE = "http://backend.example/api/SendOfflineBuzz";
    public static String URL_BUZZERSENDOFFLINELOCATION = "http://backend.example/api/SendLocationBuzzOffline";
    public static String URL_BUZZERRECEIVED = "http://backend.example/api/Received";
    public static String URL_REGISTER = "http://backend.example/api/Register";
    public static String URL_VERIFICATION = "http://backend.example/api/Verification";
    public static String URL_REQUESTCODE = "http://backend.example/api/CodeGenerate";
    public static String URL_RESETPASSWORD = "http://backend.example/api/ResetPassword";
    public static String URL_CONTACTSYNC = "http://backend.example/api/ContactSync";
    public static String URL_HISTORYSYNC = "http://backend.example/api/HistorySync";
    public static String URL_LOCHISTORYSYNC = "http://backend.example/api/LocationHistorySync";
    public static String URL_PERSONALLHISTORYSYNC = "http://backend.example/api/PersonAllHistoryVC6";
    public static String URL_LOCATIONBUZZQUEUE = "http://backend.example/api/LocationBuzzQueue";
    public static String URL_PROFILE = "http://backend.example/api/Profile";
    public static String FILE_UPLOAD_URL = "http://backend.example/api/Fileupload";
    /**
     * Unlike the other URLs this one ends in a slash, so text appended to it forms a path under
     * that folder with no extra separator.
     */
    public static String URL_PROFILEPICLOAD = "http://backend.example/profile/";
    public static String URL_REQUESTDELETELOCATION = "http://backend.example/api/DeleteLocationBuzz";
    public static String URL_GCMREGISTRATION = "http://backend.example/api/GCMRegistration";
    /**
     * Being final and set from a literal, this is a compile-time constant that javac copies into
     * each class that reads it, so changing it needs those classes rebuilt.
     */
    public static final String URL_CRASHREPORT = "http://backend.example/api/crashreport";
    
    // Provide your Google Project Id
    public static final String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";

    public static final String MESSAGE_KEY = "message";
}
