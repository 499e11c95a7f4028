/*
 * Keeps a hash key and eleven slot id strings as public static, mutable fields shared across the
 * app.
 */
package master.app.vpnmaster.config;

public class AnalyticsIds {
    public static String hashKey = "YOUR_HASH_KEY";
    public static String[] slotIds = {"YOUR_SLOT_ID_1", "YOUR_SLOT_ID_2", "YOUR_SLOT_ID_3", "YOUR_SLOT_ID_4",
                                      "YOUR_SLOT_ID_5", "YOUR_SLOT_ID_6", "YOUR_SLOT_ID_7", "YOUR_SLOT_ID_8",
                                      "YOUR_SLOT_ID_9", "YOUR_SLOT_ID_10", "YOUR_SLOT_ID_11"};
}
