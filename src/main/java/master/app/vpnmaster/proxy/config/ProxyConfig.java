package master.app.vpnmaster.proxy.config;

/**
 * The credentials the local SOCKS server asks of its clients; null for both means none.
 */
public class ProxyConfig {

    private final String mUser;
    private final String mPassword;

    public ProxyConfig(String user, String password) {
        mUser = user;
        mPassword = password;
    }
}
