package com.example.usbkey3a;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.AppHost;
import standin.StandInKey;

/** The app started as the system starts it, with the stand-in key in and one client connected. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServedAppCase {
    static final String PATH = "\"Path\":\"" + StandInKey.PATH + "\"";
    KeyClient client;

    @Before
    public void startApp() throws Exception {
        AppHost.start(true);
        client = KeyClient.open();
    }

    @After
    public void stopApp() throws Exception {
        client.closeBlocking();
        WebSocketServer server = ReflectionHelpers.getStaticField(KeyServeice.class, "chatServer");
        server.stop(1000);
        ReflectionHelpers.setStaticField(KeyServeice.class, "chatServer", null);
    }

    /** Lists a device at another path that has no interface, so it cannot be opened; its Path field. */
    static String plugUnopenableDevice() {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/009", 0, 0, 0, 0, 0, "", "", "1.0",
                new UsbConfiguration[0], "", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        shadowOf(MainActivity.mUsbManager).addOrUpdateUsbDevice(device, true);
        return "\"Path\":\"/dev/bus/usb/001/009\"";
    }

    /** A request for FunName with the key's Path and the given further fields. */
    static String call(String funName, String fields) {
        return "{\"FunName\":\"" + funName + "\"," + PATH + (fields.isEmpty() ? "" : "," + fields) + "}";
    }
}
