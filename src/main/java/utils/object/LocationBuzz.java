/*
 * Field holder for one location buzz as the map list shows it: string ids, contact and place text,
 * double coordinates and flags. The list adapter shortens ContactName as comma-separated names,
 * posts BuzzerId when deleting and passes LocationBuzzQueueId to the map refresh.
 */
package utils.object;

//Class object to location buzz
public class LocationBuzz {
    public String BuzzerId;
    public String LocationBuzzQueueId;
    public String ContactUserID;
    public String ContactNumber;
    public String ContactName;
    public String ContactPhoto;
    public String GivenPlaceName;
    public String PlaceName;
    public String PlaceAddress;
    public double Latitude;
    public double Longitude;
    public boolean isBuzzSend;
    public boolean isLatLngChange;
    public boolean isForEdit;
    public boolean isRepeat;
    public String repeatDays;
    public String lastSendTime;
}
