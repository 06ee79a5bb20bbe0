package uk.co.talsatra.session.domain;

import com.sleepycat.je.ExceptionEvent;
import com.sleepycat.je.ExceptionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listen on the background thread exceptions and just log them
 */
public class EnvExceptionListener implements ExceptionListener {

	private static Logger log = LoggerFactory.getLogger(EnvExceptionListener.class);

	/**
	 * Called when a exception occurs, logs it as an error
	 */
	public void exceptionThrown(final ExceptionEvent event) {
		// A null event has nothing to log, so it is dropped rather than dereferenced.
		if (event == null) {
			return;
		}
		// Logs only; the background exception is not rethrown.
		log.error(event.toString(), event.getException());
	}

}
