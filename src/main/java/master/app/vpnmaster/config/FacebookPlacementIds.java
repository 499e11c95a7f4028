/*
 * Holds a Facebook app id and an array of eleven placement id strings, all with the same value, as
 * public static, non-final fields that any class can read or reassign.
 */
package master.app.vpnmaster.config;

public class FacebookPlacementIds {
    public static String appId = "YOUR_FACEBOOK_APP_ID";

    public static String[] placementIds = {"YOUR_PLACEMENT_ID", "YOUR_PLACEMENT_ID",
                                           "YOUR_PLACEMENT_ID", "YOUR_PLACEMENT_ID",
                                           "YOUR_PLACEMENT_ID",
                                           "YOUR_PLACEMENT_ID", "YOUR_PLACEMENT_ID",
                                           "YOUR_PLACEMENT_ID",
                                           "YOUR_PLACEMENT_ID", "YOUR_PLACEMENT_ID",
                                           "YOUR_PLACEMENT_ID"};
}
