/*
 * Serializable contact record with plain getters, collected in ContactSyncDetail's list; toString
 * gives the display text.
 */
package utils.object;

import java.io.Serializable;

public class UserContactLight implements Serializable {
    public int UserId;
    public int ContactUserId;
    public String ContactName;
    public String ContactNumber;
    public String ContactProfileImage;
    public boolean HasInstalled;

    public int getUserId() {
        return UserId;
    }

    public int getContactUserId() {
        return ContactUserId;
    }

    public String getContactName() {
        return ContactName;
    }

    public String getContactNumber() {
        return ContactNumber;
    }

    public String getContactProfileImage() {
        return ContactProfileImage;
    }

    public boolean isHasInstalled() {
        return HasInstalled;
    }


    @Override
    public String toString() {
        // Produces text such as " Ann (+123)", with a leading space and a "+" always put before
        // the number. A number that already starts with "+" therefore shows "++", and null fields
        // print as "null".
        return " " + ContactName + " (+" + ContactNumber + ")";
    }
}
