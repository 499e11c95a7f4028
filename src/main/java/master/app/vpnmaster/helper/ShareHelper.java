/*
 * Opens a Facebook share dialog for the link in the share_url string resource.
 */
package master.app.vpnmaster.helper;

import android.app.Activity;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import site.concomitant.alert.checkup.devotee.R;

public class ShareHelper {
    public static void shareApp(Activity activity) {
        // A null or finishing activity is skipped, so no dialog is attached to a window that is
        // going away.
        if (null != activity && !activity.isFinishing()) {
            ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(activity.getString(R
                    .string.share_url))).build();

            ShareDialog dialog = new ShareDialog(activity);
            // AUTOMATIC mode lets the SDK choose how to present the share dialog.
            dialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }
    }
}
