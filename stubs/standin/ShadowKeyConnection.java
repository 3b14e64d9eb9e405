/*
 * Stand-in for the USB wire to the key, a device that is not rebuilt here. Robolectric's own
 * UsbDeviceConnection shadow never fills a GET_REPORT, so this one hands each SET_REPORT frame
 * (0x21/0x09) to the stand-in key of the connection's device and fills each GET_REPORT (0xA1/0x01)
 * from that key's last answer. It is listed in robolectric.properties.
 */
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowKeyConnection extends ShadowUsbDeviceConnection {

	@RealObject
	private UsbDeviceConnection realConnection;

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
			int length, int timeout) {
		UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
		StandInKey key = StandInKey.KEYS.get(device.getDeviceName());
		if (key == null) {
			return -1;
		}
		if (requestType == 0x21) {
			key.setReport(buffer, length);
		} else {
			key.getReport(buffer, length);
		}
		return length;
	}
}
