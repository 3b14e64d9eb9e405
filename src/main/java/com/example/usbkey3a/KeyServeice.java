/*
 * Runs a WebSocket server on port 4006 from a started Android service and lets other code push USB
 * plug and unplug events to every connected client. onStartCommand builds a Draft_6455 that offers
 * the "usbkey-protocol" subprotocol and starts the server on a new thread, keeping socket setup
 * off the main thread. The server lives in a static field shared with SendPnpJsonInfo, which
 * returns false until that thread has stored it.
 */
package com.example.usbkey3a;

import Server.UsbWebServer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyServeice extends Service {
    private static final String USBprotocol = "usbkey-protocol";
    /**
     * Static so one server outlives repeated start commands and is reachable from SendPnpJsonInfo
     * without a service instance; it is only assigned under the class lock.
     */
    private static UsbWebServer chatServer = null;
    private static final int PORT = 4006;
    public KeyServeice() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The server is created on a worker thread, so onStartCommand returns before the port is
        // bound and any startup failure is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<IExtension> extensions = Collections.<IExtension>emptyList();
                    List<IProtocol> protocols = Collections.<IProtocol>singletonList(new Protocol(USBprotocol));
                    Draft_6455 draft = new Draft_6455(extensions, protocols); //指定协议
                    List<IProtocol> protocols2 = new ArrayList<>();
                    protocols2.add(new Protocol(USBprotocol));
                    protocols2.add(new Protocol(""));
                    Draft_6455 draft2 = new Draft_6455(extensions, protocols2);
                    // A start command delivered again finds the server already serving on the port.
                    synchronized (KeyServeice.class) {
                        if (chatServer != null) {
                            return;
                        }
                        // The null check and assignment share the lock so two start commands
                        // running at once cannot both construct a server; start() is called after
                        // the lock is released.
                        chatServer = new UsbWebServer(PORT, draft);
                    }
                    chatServer.start();
                    Log.i("TAG", "Start ServerSocket Success...");
                } catch (Exception e) {
                    Log.i("TAG", "Start Failed...");
                    e.printStackTrace();
                }
            }
        }).start();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    // Broadcasts a plug/unplug event to all connected WebSocket clients
    public static boolean SendPnpJsonInfo(String DevicePath, boolean IsIn) {
        // A plug event that arrives before the worker thread has assigned the server is dropped
        // and reported as false.
        if (chatServer == null) {
            return false;
        }
        try {
            // Example: removing a device named /dev/bus/usb/001/002 sends a JSON object with type
            // "PnpEvent", IsIn false and that DevicePath.
            JSONObject pnpEvent = new JSONObject();
            pnpEvent.put("type", "PnpEvent");
            pnpEvent.put("IsIn", IsIn);
            pnpEvent.put("DevicePath", DevicePath);
            chatServer.broadcast(pnpEvent.toString());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
