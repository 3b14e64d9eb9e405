package com.example.usbkey3a;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.json.JSONObject;

/** A web page's side: a WebSocket client of the app on 127.0.0.1:4006 with usbkey-protocol. */
class KeyClient extends WebSocketClient {
    final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();

    private KeyClient() {
        super(URI.create("ws://127.0.0.1:4006"), new Draft_6455(Collections.<IExtension>emptyList(),
                Collections.<IProtocol>singletonList(new Protocol("usbkey-protocol"))));
    }

    /** Connects once the server, which KeyServeice starts on its own thread, listens. */
    static KeyClient open() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            KeyClient client = new KeyClient();
            if (client.connectBlocking(5, TimeUnit.SECONDS)) {
                return client;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no server on 4006");
    }

    /**
     * Sends one request and waits for the next message, or null when none comes. Java-WebSocket's
     * server can leave a reply queued when its selector drops the write interest that the reply has
     * just set; each ping while waiting makes it write again.
     */
    JSONObject call(String request) throws InterruptedException {
        send(request);
        for (int i = 0; i < 20; i++) {
            JSONObject reply = replies.poll(1, TimeUnit.SECONDS);
            if (reply != null) {
                return reply;
            }
            sendPing();
        }
        return null;
    }

    /** The return_value of a request that must succeed. */
    Object value(String request) throws Exception {
        JSONObject reply = call(request);
        if (reply.getInt("LastError") != 0) {
            throw new AssertionError(request + " -> " + reply);
        }
        return reply.get("return_value");
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        try {
            replies.add(new JSONObject(message));
        } catch (Exception e) {
            throw new AssertionError(message, e);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
