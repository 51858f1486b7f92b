/*
 * Shared start and stop logic for the servers. run loops while isRunning is true, stop clears that
 * flag and blocks until the loop calls signalStop, and the stopped condition under the lock
 * carries that handoff. The executor from the config is also shut down here, so stopping one
 * server also stops new work for any other server that uses the same config.
 */
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Abstract Server for TCP and UDP
 * 
 */
public abstract class BaseServer implements Runnable {
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition stopped = lock.newCondition();
	private volatile boolean running = true;

	private final DnsConfig config;

	public BaseServer(final DnsConfig config) {
		this.config = config;
	}

	public DnsConfig getConfig() {
		return config;
	}

	/**
	 * Start Server Thread
	 */
	public final void start() {
		new Thread(this).start();
	}

	/**
	 * Stop the Server, waiting up to 10 seconds for the server and the executor
	 */
	public final void stop() {
		// Waits at most 10 seconds for signalStop and then up to another 10 seconds for queued
		// workers, so one call can block for about 20 seconds.
		int timeOut = 10;
		String message;

		if (!running) {
			return;
		}

		running = false;
		config.getExecutor().shutdown();
		lock.lock();
		try {
			stopped.await(timeOut, TimeUnit.SECONDS);

			if (!config.getExecutor().isTerminated()) {
				config.getExecutor().awaitTermination(timeOut, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			if (AppLog.getInstance().isErrorEnabled()) {
				message = String.format("Interrupted: %s", e.getMessage());
				AppLog.getInstance().error("AbstractServer", "awaitShutdown", message);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Signal that the server has stopped
	 */
	public final void signalStop() {
		running = false;

		lock.lock();
		try {
			this.stopped.signalAll();
		} finally {
			lock.unlock();
		}
	}

	public final boolean isRunning() {
		return running;
	}

}
