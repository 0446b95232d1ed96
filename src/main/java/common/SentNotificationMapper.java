package common;

import java.util.HashMap;

/**
 * This class defines getter and setter methods for a Mapper to map JSON response which
 * is stored in sent {@link java.util.HashMap} by getting matching the key with "sent"
 */
public class SentNotificationMapper {
    // Mapper class used by GSON for mapping JSON response.
    public HashMap<String, String> sent;

    /**
     * Getter method for get {@link java.util.HashMap<String,String> } sent in this class
     * @return {@link java.util.HashMap<String,String> } sent
     */
    public HashMap<String, String> getSent() {
        // Null when the mapped JSON had no "sent" object, because only GSON mapping fills this
        // field.
        return sent;
    }
}
