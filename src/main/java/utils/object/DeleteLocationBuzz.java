/*
 * Its single field is set to a buzz's BuzzerId and serialized with Gson when a location is
 * deleted.
 */
package utils.object;

public class DeleteLocationBuzz {
    public String buzzerIds;
}
