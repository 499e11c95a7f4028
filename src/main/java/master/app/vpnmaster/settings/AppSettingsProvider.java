/*
 * A singleton whose getters each fetch the "settings" SharedPreferences through AppApplication's
 * context. It therefore needs AppApplication.onCreate to have run, and every call reflects the
 * latest stored values. apply() updates the in-memory values at once and writes to disk in the
 * background.
 */
package master.app.vpnmaster.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import master.app.vpnmaster.AppApplication;

/**
 * The app's stored settings, read from the application's "settings" preferences on each call.
 */
public class AppSettingsProvider {

    private static final AppSettingsProvider INSTANCE = new AppSettingsProvider();

    public static AppSettingsProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The platform caches SharedPreferences per name in a process, so fetching on every call is
     * cheap.
     */
    private SharedPreferences prefs() {
        return AppApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * The elapsedRealtime at which the tunnel came up, 0 when none is stored.
     */
    public long getConnectTime() {
        return prefs().getLong("connect_time", 0);
    }

    public void setConnectTime(long time) {
        prefs().edit().putLong("connect_time", time).apply();
    }

    public List<String> getDisallowedPackages() {
        // Copied into a new list, so callers may change it without touching the set held by the
        // preferences. The order follows set iteration and is not defined.
        return new ArrayList<>(prefs().getStringSet("disallowed_packages", Collections.<String>emptySet()));
    }

    public boolean isCustomServerEnabled() {
        return prefs().getBoolean("custom_server_enabled", false);
    }

    /**
     * This is true whenever the host key exists, even when the enabled flag is false. The port may
     * still be unset and read as 0.
     */
    public boolean hasCustomServer() {
        return prefs().contains("custom_server_host");
    }

    public String getCustomServerHost() {
        return prefs().getString("custom_server_host", null);
    }

    public int getCustomServerPort() {
        return prefs().getInt("custom_server_port", 0);
    }
}
