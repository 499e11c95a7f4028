/*
 * Holds a mutable cachedId string and an array of eleven id strings indexed 0 to 10, all public
 * static and non-final.
 */
package master.app.vpnmaster.config;

public class TrackingIds {
    public static String cachedId = "";
    public static String[] hexIds = {"YOUR_ID_0", //0
                                     "YOUR_ID_1", //1
            "YOUR_ID_2", //2
            "YOUR_ID_3", //3
            "YOUR_ID_4", //4
            "YOUR_ID_5", //5
            "YOUR_ID_6", //6
            "YOUR_ID_7", //7
            "YOUR_ID_8", //8
            "YOUR_ID_9", //9
            "YOUR_ID_10" // 10
    };
}
