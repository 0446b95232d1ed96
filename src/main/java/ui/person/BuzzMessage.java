package ui.person;

/**
 * One row of the buzz chat with a person: a direct or place buzz, sent (left false) or received
 * (left true), with its place and delivery details.
 */
public class BuzzMessage {
    public boolean left;
    public String message;
    public boolean isLocationBuzz;
    public String PlaceName;
    public boolean isBuzzSent;
    public boolean isBuzzDelivered;
    public int BuzzerId;
    public int ContactUserId;
    public String ContactName;
    public String ContactNumber;
    public String ContactPhoto;
    public String GivenPlaceName;
    public String placeAddress;
    public String latitude;
    public String longitude;
    public String SendTime;

    public BuzzMessage() {
    }

    /**
     * A row sent from the given side: as the field-by-field rows beside its callers do, left is
     * the opposite of side.
     */
    public BuzzMessage(boolean side, String message, boolean isLocationBuzz, String PlaceName,
                       boolean isBuzzSent, boolean isBuzzDelivered) {
        this.left = !side;
        this.message = message;
        this.isLocationBuzz = isLocationBuzz;
        this.PlaceName = PlaceName;
        this.isBuzzSent = isBuzzSent;
        this.isBuzzDelivered = isBuzzDelivered;
    }
}
