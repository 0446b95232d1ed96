/*
 * Pairs a user id with the list of lightweight phone contacts to sync.
 */
package utils.object;

import java.util.List;

public class ContactSyncDetail {
    public String userid;
    public List<UserContactLight> phoneContactList;
}
