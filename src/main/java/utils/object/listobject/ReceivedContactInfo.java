package utils.object.listobject;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * A row of the History tab: the contact, the local time of the last buzz (as text and as a date
 * to sort on) and whether it is still unread.
 */
public class ReceivedContactInfo {
    public int ContactUserID;
    public String ContactName;
    public String ContactNumber;
    public String ContactPhoto;
    public String MessageTime;
    public boolean IsReadPending;
    public Date MessageTimeInObj;
    private Bitmap image;

    public int getContactUserID() {
        return ContactUserID;
    }

    public void setContactUserID(int contactUserID) {
        ContactUserID = contactUserID;
    }

    public String getContactName() {
        return ContactName;
    }

    public void setContactName(String contactName) {
        ContactName = contactName;
    }

    public String getContactNumber() {
        return ContactNumber;
    }

    public void setContactNumber(String contactNumber) {
        ContactNumber = contactNumber;
    }

    public String getContactPhoto() {
        return ContactPhoto;
    }

    public void setContactPhoto(String contactPhoto) {
        ContactPhoto = contactPhoto;
    }

    public String getMessageTime() {
        return MessageTime;
    }

    public void setMessageTime(String messageTime) {
        MessageTime = messageTime;
    }

    public void setIsReadPending(boolean isReadPending) {
        IsReadPending = isReadPending;
    }

    public Date getMessageDateTime() {
        return MessageTimeInObj;
    }

    public Bitmap getImage() {
        return image;
    }
}
