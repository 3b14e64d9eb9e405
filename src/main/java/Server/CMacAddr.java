package Server;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The device's MAC address, which MainActivity keeps for the MacAddr request.
 */
public class CMacAddr {

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}
}
