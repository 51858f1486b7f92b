/*
 * Process-wide start and stop around a single ServerManager held in a static field, with one lock
 * serialising both calls. startup does nothing while a manager exists, ignoring its config
 * argument. shutdown stops the servers and clears the field, so a later startup builds a fresh
 * manager.
 */
import java.util.concurrent.locks.ReentrantLock;

/**
 * DNS System Start / Stop
 */
public class DnsSystem {
	private static final String TAG = "DnsSystem";
	private static ServerManager server = null;
	private static final ReentrantLock lock = new ReentrantLock();

	/**
	 * Starts Servers based on the given configuration
	 *
	 * @param config Server Configuration
	 */
	public static void startup(final DnsConfig config) {
		lock.lock();
		try {
			if (server == null) {
				if (AppLog.getInstance().isInfoEnabled()) {
					AppLog.getInstance().info(TAG, "startup", "Starting up DNS System");
				}
				server = new ServerManager(config);
				server.startServers();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Shutdown Servers
	 */
	public static void shutdown() {
		lock.lock();
		try {
			if (server != null) {
				if (AppLog.getInstance().isInfoEnabled()) {
					AppLog.getInstance().info(TAG, "shutdown", "Shutting down DNS System");
				}
				server.stopServers();
				server = null;
			}
		} finally {
			lock.unlock();
		}
	}
}
