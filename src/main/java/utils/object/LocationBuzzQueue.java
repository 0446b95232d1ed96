/*
 * Queued form of a location buzz with numeric ids. Most fields start at zero, an empty string or
 * false, so a fresh instance has no null ids or text there. The repeat fields, the arrival time
 * and the last two flags keep Java defaults of null or false.
 */
package utils.object;

public class LocationBuzzQueue {
    public int LocationBuzzQueueId=0;
    public int BuzzerId=0;
    public int ContactUserID=0;
    public String ContactNumber="";
    public String ContactName="";
    public String ContactPhoto="";
    public String GivenPlaceName="";
    public String PlaceName="";
    public String PlaceAddress="";
    public double Latitude=0.0;
    public double Longitude=0.0;
    public boolean isBuzzSend=false;
    public boolean isForEdit=false;
    public boolean isRepeat;
    public String repeatDays;
    public String lastSendTime;
    public boolean IsNeedToUpdateWhenNoLocation;
    public boolean isLocationBuzzQueued;
    public String arrivedTime;
}
