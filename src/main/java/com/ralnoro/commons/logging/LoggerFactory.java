package com.ralnoro.commons.logging;

/**
 * Creates {@link Logger} instances on top of SLF4J.
 */
public class LoggerFactory {
	
	/**
	 * Gets the logger named after the given class.
	 * 
	 * @param clazz	The class that logs.
	 * @return	The logger of that class.
	 */
	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
	}
}
