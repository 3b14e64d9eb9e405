/*
 * Stand-in for the Android system, which is not rebuilt here (Robolectric is the host): it does the
 * system's part and no more. It puts the stand-in key into the UsbManager's device list (or leaves
 * it out), gives the phone a Wi-Fi MAC and a serial, builds MainActivity and starts the KeyServeice
 * that the activity asked for. main() prints MsgTxt and keeps serving on port 4006 until standard
 * input closes; a line "unplug" takes the key out and sends ACTION_USB_DEVICE_DETACHED as the system
 * would, then prints MsgTxt again; a line "plug" puts the key back.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.example.usbkey3a.KeyServeice;
import com.example.usbkey3a.MainActivity;
import com.example.usbkey3a.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public class AppHost {
	public static final String MAC = "3C:5A:B4:12:34:56";
	public static final String SERIAL = "USBKEY-HOST-01";

	public static StandInKey key;
	public static MainActivity activity;

	/**
	 * A new stand-in key, plugged in when keyIn, then the app as the system starts it.
	 */
	public static MainActivity start(boolean keyIn) {
		Application app = RuntimeEnvironment.getApplication();
		key = new StandInKey();
		if (keyIn) {
			plug();
		}
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setMacAddress(MAC);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", SERIAL);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(KeyServeice.class, service).create().startCommand(0, 1);
		return activity;
	}

	public static void plug() {
		shadowOf(usbManager()).addOrUpdateUsbDevice(key.device, true);
	}

	public static void unplug() {
		shadowOf(usbManager()).removeUsbDevice(key.device);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, key.device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String message() {
		return ((TextView) activity.findViewById(R.id.MsgTxt)).getText().toString();
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Robolectric runs the app only inside a test runner, so the start runs as one. */
	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void serve() throws Exception {
			start(!"out".equals(System.getProperty("start.key")));
			System.out.println(message());
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			for (String line; (line = in.readLine()) != null; ) {
				if (line.trim().equals("unplug")) {
					unplug();
					System.out.println(message());
				} else if (line.trim().equals("plug")) {
					plug();
				}
			}
		}
	}
}
