// Stand-in for the Mobile Gamepad PC server, which is not to be had here. It speaks the phone's link:
// encrypted "<request>|<command>|<data>" in, "<code>|<data>" out, over a WebSocket on 127.0.0.1
// (one text frame a message) or over a pair of streams (a Bluetooth socket's: writeUTF/readUTF).
// It announces its version to each phone that connects, keeps every message it receives in order,
// answers the games list from the games its caller gives, and keeps a volume 0-100.
package mobilegamepad;

import com.briletro.mobilePS3.connections.core.BaseConnection;
import com.briletro.mobilePS3.utils.Encryption;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class GamepadServer {

	private final Encryption encryption = new Encryption(BaseConnection.ENCRYPTION_KEY);
	private final List<String> received = new ArrayList<String>();
	private final List<String> games;
	private volatile String version = "1.1.0.0";
	private volatile int closedLinks;
	private int volume = 50;
	private WebSocketServer socketServer;

	public GamepadServer(String... games) {
		this.games = Arrays.asList(games);
	}

	public void setVersion(String version) {
		this.version = version;
	}

	// Listens on 127.0.0.1 at the given port (0: any free one) and returns the port
	public int listen(int port) throws InterruptedException {
		final CountDownLatch started = new CountDownLatch(1);
		socketServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {

			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				conn.send(encryption.encrypt("1010|" + version));
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
				String answer = answer(message);
				if (answer != null)
					conn.send(encryption.encrypt(answer));
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
				closedLinks++;
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
			}

			@Override
			public void onStart() {
				started.countDown();
			}
		};
		socketServer.setReuseAddr(true);
		socketServer.start();
		started.await();
		return socketServer.getPort();
	}

	// Serves one phone over a pair of streams, on a thread of its own that reads and writes them all
	public void serve(final InputStream fromPhone, final OutputStream toPhone) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				DataInputStream in = new DataInputStream(fromPhone);
				DataOutputStream out = new DataOutputStream(toPhone);
				try {
					out.writeUTF(encryption.encrypt("1010|" + version));
					while (true) {
						String answer = answer(in.readUTF());
						if (answer != null)
							out.writeUTF(encryption.encrypt(answer));
					}
				} catch (IOException e) {
					closedLinks++;
				}
			}
		}).start();
	}

	public void stop() throws InterruptedException {
		if (socketServer != null)
			socketServer.stop();
	}

	// Every message received so far, decrypted, in order
	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	public int closedLinks() {
		return closedLinks;
	}

	private synchronized String answer(String message) {
		String data = encryption.decrypt(message);
		received.add(data);
		if (data.equals("get|generalData|100"))
			return games.isEmpty() ? "100" : "100|" + String.join(":", games);
		if (data.startsWith("set|generalData|200:")) {
			volume = Math.max(0, Math.min(100, volume + Integer.parseInt(data.substring(20))));
			return "200|" + volume;
		}
		return null;
	}
}
