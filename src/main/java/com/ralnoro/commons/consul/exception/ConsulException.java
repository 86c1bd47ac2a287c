package com.ralnoro.commons.consul.exception;

/**
 * Thrown when a request to the Consul agent does not complete successfully.
 */
public class ConsulException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructs the exception with a message.
	 * 
	 * @param message	What failed.
	 */
	public ConsulException(String message) {
		super(message);
	}
	
	/**
	 * Constructs the exception with a message and the exception that caused it.
	 * 
	 * @param message	What failed.
	 * @param cause		The cause of the failure.
	 */
	public ConsulException(String message, Throwable cause) {
		super(message, cause);
	}
}
