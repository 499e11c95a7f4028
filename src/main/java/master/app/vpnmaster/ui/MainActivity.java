/*
 * An activity that adds nothing to Activity and sets no content.
 */
package master.app.vpnmaster.ui;

import android.app.Activity;

public class MainActivity extends Activity {
}
