/*
 * Carries a buzzerIds string together with the matching list of BuzzDetail records.
 */
package utils.object;

import java.util.List;

public class LocationBuzzesDetail {
    public String buzzerIds;
    public List<BuzzDetail> buzzDetails;
}
