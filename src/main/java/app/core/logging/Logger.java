/*
 * Writes error lines to standard output through one shared instance, each as an ISO local
 * timestamp, ERROR, the bracketed category, then the message.
 */
package app.core.logging;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The program's log, printed to standard output.
 */
public class Logger {

	private static final Logger INSTANCE = new Logger();

	public static Logger get() {
		return INSTANCE;
	}

	public void logError(String category, String message) {
		System.out.println(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " ERROR [" + category + "] " + message);
	}
}
