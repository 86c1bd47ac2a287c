package com.ralnoro.commons.logging;

/**
 * A logger that hands each call on to an SLF4J logger.
 *
 * @see LoggerFactory
 */
public class Logger {
	private final org.slf4j.Logger delegate;
	
	Logger(org.slf4j.Logger delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Logs a message at the DEBUG level.
	 * 
	 * @param format	The message, with a {@code {}} placeholder for each argument.
	 * @param arguments	The arguments of the message.
	 */
	public void debug(String format, Object... arguments) {
		delegate.debug(format, arguments);
	}
	
	/**
	 * Logs a message at the TRACE level.
	 * 
	 * @param format	The message, with a {@code {}} placeholder for each argument.
	 * @param arguments	The arguments of the message.
	 */
	public void trace(String format, Object... arguments) {
		delegate.trace(format, arguments);
	}
}
