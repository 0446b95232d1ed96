/*
 * Plain field holder for one buzz: the numbers it goes from and to, the place and its coordinates
 * as strings, send flags as ints, and repeat scheduling.
 */
package utils.object;

public class BuzzDetail {
    public int BuzzerId;
    public String latitiude;
    public String longitude;
    public String fromNumber;
    public String toNumber;
    public int istoSend;
    public int isLocationBuzz;
    public String placeName;
    public String placeAddress;
    public String GivenPlaceName;
    public String userSendTime;
    public boolean isRepeat;
    public String repeatDays;
    public String lastSendTime;
}
