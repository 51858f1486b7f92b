/*
 * Listening loop for DNS over TCP. It binds a ServerSocket on the configured TCP port, accepts
 * connections until isRunning turns false, and gives each socket to a TcpWorker on the shared
 * executor. signalStop runs after the loop ends or after the bind fails with an IOException, which
 * releases BaseServer.stop.
 */
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * TCP Server Interface
 * 
 */
public class TcpServer extends BaseServer {
	private static final String TAG = "TcpServer";

	/**
	 * Constructor for class
	 * 
	 * @param config Server Configuration
	 */
	public TcpServer(final DnsConfig config) {
		super(config);
	}

	/**
	 * Accept connections and hand them to workers
	 */
	@Override
	public void run() {
		String message;
		ServerSocket sock;
		Socket conn;

		sock = null;
		try {
			if (AppLog.getInstance().isInfoEnabled()) {
				message = String.format("Starting DNS TCP Server on port: %d", this.getConfig().getTcpPort());
				AppLog.getInstance().info(TAG, "run", message);
			}

			sock = new ServerSocket(this.getConfig().getTcpPort());
			// The 500 ms accept timeout makes the loop recheck the running flag at least twice a
			// second, so a stop is noticed within about half a second.
			sock.setSoTimeout(500);
			while (this.isRunning()) {
				try {
					conn = sock.accept();

					if (AppLog.getInstance().isInfoEnabled()) {
						message = String.format("DNS TCP Server accepted connection from: %s, starting worker thread",
								conn.toString());
						AppLog.getInstance().info(TAG, "run", message);
					}

					// The worker takes over conn and closes it when it is done.
					this.getConfig().getExecutor().execute(new TcpWorker(this.getConfig(), conn));
				} catch (InterruptedIOException e) {
					// accept timed out, check the running flag again
				}
			}
		} catch (IOException e) {
			if (AppLog.getInstance().isErrorEnabled()) {
				AppLog.getInstance().exception(TAG, "run", e);
			}
		} finally {
			try {
				if (sock != null) {
					sock.close();
				}
			} catch (IOException e) {
				if (AppLog.getInstance().isErrorEnabled()) {
					AppLog.getInstance().exception(TAG, "run", e);
				}
			}
		}
		
		if(AppLog.getInstance().isInfoEnabled()) {
			AppLog.getInstance().info(TAG, "run", "Shutting down DNS Tcp Server");
		}
		this.signalStop();		
	}

}
