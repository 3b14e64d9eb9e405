package Server;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Collections;

/**
 * The WebSocket server that KeyServeice starts. Each connection gets its own CHandleMessage, and
 * each text message goes to that connection's handler.
 */
public class UsbWebServer extends WebSocketServer {

	public UsbWebServer(int port, Draft draft) {
		super(new InetSocketAddress(port), Collections.singletonList(draft));
		// Lets a restarted service bind the port again while old connections are still closing.
		setReuseAddr(true);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		conn.setAttachment(new CHandleMessage(conn));
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		CHandleMessage handler = conn.getAttachment();
		handler.Analy(message);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}

	@Override
	public void onStart() {
	}
}
