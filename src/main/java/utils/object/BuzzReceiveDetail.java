/*
 * Plain field holder for one received buzz: the sender's id, number, name and photo, the place and
 * its coordinates as strings, the sent and received times, and a new-message flag.
 */
package utils.object;

public class BuzzReceiveDetail {

    public int BuzzId;
    public boolean isLocationBuzz;
    public String latitude;
    public String longitude;
    public String placeName;
    public String placeAddress;
    public String GivenPlaceName;
    public int FromUserId;
    public String FromUserNumber;
    public String FromUserName;
    public String FromUserPhoto;
    public String SentTime;
    public String ReceivedTime;
    public boolean isMessageNew;

}
