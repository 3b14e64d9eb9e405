/*
 * Checks the app as a web page meets it over the WebSocket that ServedAppCase opens: start-up
 * messages, the Hide button, request replies, unplug events, host info and the order number each
 * reply carries. UsbWebServer attaches a new CHandleMessage to each connection, so each client's
 * order starts over. Requests the server cannot read get no reply and leave the order where it
 * was.
 */
package com.example.usbkey3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AppHost;
import standin.StandInKey;

/** Start, Hide, Serve, Unplug, host info and the order counter. */
public class AppTest extends ServedAppCase {

    @Test
    public void startSaysWhetherTheKeyIsInAndKeepsTheMac() {
        // Start-up with the key listed shows the key-present message and keeps the MAC that
        // CMacAddr reads.
        assertEquals("USBKEY已插入。", AppHost.message());
        assertEquals(AppHost.MAC, MainActivity.macAddress);

        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // With the device removed, a newly built activity shows the no-key message instead.
        shadowOf(usb).removeUsbDevice(AppHost.key.device);
        MainActivity withoutKey = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("未找到USBKEY,请插入USBKEY后，再进行操作。",
                ((TextView) withoutKey.findViewById(R.id.MsgTxt)).getText().toString());
    }

    @Test
    public void hideMovesTheTaskToTheBack() {
        assertFalse(shadowOf(AppHost.activity).isTaskMovedToBack());
        AppHost.activity.findViewById(R.id.HideBnt).performClick();
        assertTrue(shadowOf(AppHost.activity).isTaskMovedToBack());
    }

    @Test
    public void serveAnswersEachRequestOnce() throws Exception {
        // The server must agree to the subprotocol that KeyClient offers.
        assertEquals("usbkey-protocol", client.getProtocol().getProvidedProtocol());
        JSONObject found = client.call("{\"FunName\":\"FindPort\",\"start\":0}");
        assertEquals("Process", found.getString("type"));
        // The first reply on a connection carries order 0.
        assertEquals(0, found.getInt("order"));
        assertEquals(0, found.getInt("LastError"));
        assertEquals(StandInKey.PATH, found.getString("return_value"));
        assertEquals(StandInKey.PATH, client.value("{\"FunName\":\"FindU\",\"start\":0}"));
        // Index 1 finds nothing, as only one key is listed: -92 and an empty path.
        JSONObject none = client.call("{\"FunName\":\"FindPort\",\"start\":1}");
        assertEquals(-92, none.getInt("LastError"));
        assertEquals("", none.getString("return_value"));

        assertEquals(0x25, client.value(call("GetVersion", "")));
        assertEquals(0x31, client.value(call("GetVersionEx", "")));
        // A Path with no listed device also gives -92.
        JSONObject noKey = client.call("{\"FunName\":\"GetVersion\",\"Path\":\"/dev/bus/usb/009/009\"}");
        assertEquals(-92, noKey.getInt("LastError"));
        // Nothing else is queued, so each request was answered exactly once.
        assertTrue(client.replies.isEmpty());

        KeyClient second = KeyClient.open();
        // A second connection keeps its own count, so its first reply is 0 too.
        assertEquals(0, second.call("{\"FunName\":\"ContinueOrder\"}").getInt("order"));
        second.closeBlocking();
    }

    @Test
    public void unknownOrBrokenRequestsGetNoReply() throws Exception {
        // None of these three gets a reply: an unknown name, text that is not JSON, and a request
        // without Path.
        client.send("{\"FunName\":\"NoSuchFunction\"," + PATH + "}");
        client.send("FunName=GetVersion");
        client.send("{\"FunName\":\"GetVersion\"}");
        JSONObject reply = client.call(call("GetVersion", ""));
        // Order 0 shows that the unanswered messages did not advance the count.
        assertEquals(0, reply.getInt("order"));
        assertEquals(0x25, reply.getInt("return_value"));
        assertNull(client.replies.poll());
    }

    @Test
    public void unplugIsBroadcastToEveryClient() throws Exception {
        KeyClient second = KeyClient.open();
        // The system may deliver the start command again, as when the activity is recreated.
        Robolectric.buildService(KeyServeice.class).create().startCommand(0, 2);
        // Gives the repeated start command time to settle before the unplug.
        Thread.sleep(500);
        AppHost.unplug();
        // Both clients must get the same PnpEvent, naming the key's path with IsIn false.
        for (KeyClient c : new KeyClient[] {client, second}) {
            JSONObject event = c.replies.poll(5, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals("PnpEvent", event.getString("type"));
            assertFalse(event.getBoolean("IsIn"));
            assertEquals(StandInKey.PATH, event.getString("DevicePath"));
        }
        // The screen message begins with a space.
        assertEquals(" USBKEY已拨出。", AppHost.message());
        second.closeBlocking();
    }

    @Test
    public void hostInfoAndOrderCounter() throws Exception {
        // MacAddr gives the address MainActivity kept at start-up; ComputerName gives
        // AppHost.SERIAL.
        assertEquals(AppHost.MAC, client.value("{\"FunName\":\"MacAddr\"}"));
        assertEquals(AppHost.SERIAL, client.value("{\"FunName\":\"ComputerName\"}"));
        // Worked order: ResetOrder answers 0, ContinueOrder counts on to 1, GotoOrder sets 10,
        // MoveOrder 5 answers 16, one past 10+5, and the next ContinueOrder gives 17.
        assertEquals(0, client.call("{\"FunName\":\"ResetOrder\"}").getInt("order"));
        assertEquals(1, client.call("{\"FunName\":\"ContinueOrder\"}").getInt("order"));
        assertEquals(10, client.call("{\"FunName\":\"GotoOrder\",\"order\":10}").getInt("order"));
        assertEquals(16, client.call("{\"FunName\":\"MoveOrder\",\"order\":5}").getInt("order"));
        assertEquals(17, client.call("{\"FunName\":\"ContinueOrder\"}").getInt("order"));
    }
}
