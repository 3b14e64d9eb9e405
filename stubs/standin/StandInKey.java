/*
 * Stand-in for the USB key, a device that is not rebuilt here. It answers each frame that D8 sends
 * by SET_REPORT from its own state, and keeps that answer for the GET_REPORT that follows.
 */
package standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInKey {
	public static final String PATH = "/dev/bus/usb/001/002";
	/** The stand-in key behind each device name, for ShadowKeyConnection. */
	static final Map<String, StandInKey> KEYS = new ConcurrentHashMap<>();

	public final UsbDevice device;
	public final byte version = 0x25;
	public final byte versionEx = 0x31;

	private final byte[] answer = new byte[255];

	public StandInKey() {
		UsbInterface hid = new UsbInterface(0, 0, "HID", 3, 0, 0);
		hid.setEndpoints(new Parcelable[0]);
		UsbConfiguration configuration = new UsbConfiguration(1, "key", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] {hid});
		device = new UsbDevice.Builder(PATH, 0x3689, 0x8762, 0, 0, 0, "stand-in", "USB key", "1.0",
				new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		KEYS.put(PATH, this);
	}

	/** A frame from D8: command in byte 1; length 21 for the short commands, 255 for the others. */
	synchronized void setReport(byte[] frame, int length) {
		Arrays.fill(answer, (byte) 0);
		switch (frame[1] & 0xFF) {
			case 0x01:
				answer[0] = version;
				break;
			case 0x05:
				answer[0] = versionEx;
				break;
			default:
				answer[0] = answer[1] = (byte) 0xFF;
		}
	}

	synchronized void getReport(byte[] buffer, int length) {
		System.arraycopy(answer, 0, buffer, 0, Math.min(length, answer.length));
	}
}
