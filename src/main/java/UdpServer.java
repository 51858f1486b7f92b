/*
 * Receive loop for DNS over UDP. It binds one DatagramSocket on the configured port, receives
 * datagrams until isRunning turns false, and gives each to a UdpWorker on the shared executor; the
 * worker replies through that same socket. A failed bind signals stop at once, so BaseServer.stop
 * does not wait out its timeout.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * UDP Server
 * 
 */
public class UdpServer extends BaseServer {
	private static final String TAG = "UdpServer";

	/**
	 * Constructor for class with configuration
	 * 
	 * @param config Server Configuration
	 */
	public UdpServer(final DnsConfig config) {
		super(config);
	}

	/**
	 * Receive UDP requests and hand them to workers
	 */
	@Override
	public void run() {
		DatagramSocket sock;
		DatagramPacket packet;
		byte[] buffer;
		String message;

		if (AppLog.getInstance().isInfoEnabled()) {
			message = String.format("Starting DNS UDP Server on port: %d", this.getConfig().getUdpPort());
			AppLog.getInstance().info(TAG, "run", message);
		}
		try {
			sock = new DatagramSocket(this.getConfig().getUdpPort());
			// Receive times out after 500 ms so the loop can recheck the running flag; the timeout
			// exception is swallowed below.
			sock.setSoTimeout(500);
		} catch (SocketException e) {
			if (AppLog.getInstance().isErrorEnabled()) {
				AppLog.getInstance().exception(TAG, "run", e);
			}
			this.signalStop();
			return;
		}

		while (this.isRunning()) {
			try {
				// A fresh 4096-byte buffer for each datagram. The worker's constructor, which runs
				// here before the next receive, copies out only the packet.getLength() bytes
				// received.
				buffer = new byte[4096];
				packet = new DatagramPacket(buffer, buffer.length);
				sock.receive(packet);

				this.getConfig().getExecutor().execute(
						new UdpWorker(this.getConfig(), sock, packet.getSocketAddress(), buffer, 0, packet.getLength()));
			} catch (SocketTimeoutException e) {
				// receive timed out, check the running flag again
			} catch (IOException e) {
				if (AppLog.getInstance().isErrorEnabled()) {
					AppLog.getInstance().exception(TAG, "run", e);
				}
			}
		}
		sock.close();

		if (AppLog.getInstance().isInfoEnabled()) {
			AppLog.getInstance().info(TAG, "run", "Shutting down DNS UDP Server");
		}
		this.signalStop();
	}
}
