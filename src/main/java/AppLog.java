/*
 * A single shared instance wraps one JDK logger; debug, info and error log at FINE, INFO and
 * SEVERE, and each is...Enabled check tests the same level, so a caller can skip building a
 * message that would be dropped.
 */
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application log; hands each call on to the java.util.logging logger named "AppLog", so its
 * levels are set the JDK's standard way. The tag and method are passed as source class and method.
 */
public final class AppLog {
	private static final AppLog INSTANCE = new AppLog();
	private final Logger logger = Logger.getLogger("AppLog");

	public static AppLog getInstance() {
		return INSTANCE;
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public boolean isErrorEnabled() {
		return logger.isLoggable(Level.SEVERE);
	}

	public void debug(final String tag, final String method, final String message) {
		logger.logp(Level.FINE, tag, method, message);
	}

	public void info(final String tag, final String method, final String message) {
		logger.logp(Level.INFO, tag, method, message);
	}

	public void error(final String tag, final String method, final String message) {
		logger.logp(Level.SEVERE, tag, method, message);
	}

	public void exception(final String tag, final String method, final Throwable e) {
		// The throwable's toString becomes the message and the throwable itself is attached, so
		// handlers can print its stack trace.
		logger.logp(Level.SEVERE, tag, method, e.toString(), e);
	}
}
