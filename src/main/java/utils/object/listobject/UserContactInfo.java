package utils.object.listobject;

import android.graphics.Bitmap;

import utils.object.UserContactLight;

/**
 * A contact row of the Contacts tab: the synced contact, whether it is ticked for an invite, and
 * a local picture (none: the profile picture is loaded from the server).
 */
public class UserContactInfo extends UserContactLight {
    private boolean selected;
    private Bitmap image;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Bitmap getImage() {
        return image;
    }
}
