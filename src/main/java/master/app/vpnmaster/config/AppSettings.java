/*
 * Groups nine public static String settings: keys, a salt, a seed, four slot ids and two flags;
 * the flags hold the string "1", so checks must compare strings, not booleans.
 */
package master.app.vpnmaster.config;

public class AppSettings {
    public static String primaryKey = "YOUR_PRIMARY_KEY";
    public static String secretSalt = "YOUR_SECRET_SALT";
    public static String hashSeed = "YOUR_HASH_SEED";
    public static String enabledFlag = "1";
    public static String firstSlotId = "YOUR_FIRST_SLOT_ID";
    public static String secondSlotId = "YOUR_SECOND_SLOT_ID";
    public static String thirdSlotId = "YOUR_THIRD_SLOT_ID";
    public static String fourthSlotId = "YOUR_FOURTH_SLOT_ID";
    public static String versionFlag = "1";
}
