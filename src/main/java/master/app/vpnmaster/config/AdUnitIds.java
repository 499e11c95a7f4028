/*
 * Holds an app id and an array of eleven ad unit id strings in public static, non-final fields, so
 * any class can read or reassign them while the app runs.
 */
package master.app.vpnmaster.config;

public class AdUnitIds {
    public static String appId = "YOUR_ADMOB_APP_ID";

    public static String[] adUnitIds = {"YOUR_AD_UNIT_ID_1", "YOUR_AD_UNIT_ID_2",
                                        "YOUR_AD_UNIT_ID_3",
                                        "YOUR_AD_UNIT_ID_4", "YOUR_AD_UNIT_ID_5",
                                        "YOUR_AD_UNIT_ID_6",
                                        "YOUR_AD_UNIT_ID_7", "YOUR_AD_UNIT_ID_8",
                                        "YOUR_AD_UNIT_ID_9",
                                        "YOUR_AD_UNIT_ID_10", "YOUR_AD_UNIT_ID_11"};
}
