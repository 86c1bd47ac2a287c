package com.ralnoro.commons.consul;

import com.ralnoro.commons.consul.exception.ConsulException;

/**
 * A Consul session, as created by {@link ConsulSessionFactory}.
 */
public interface ServiceSession {
	
	/**
	 * Gets the ID that Consul gave the session.
	 * 
	 * @return	The session ID.
	 */
	String getSessionId();
	
	/**
	 * Renews the session, extending its time-to-live.
	 * 
	 * @return	The renewed session, as Consul returns it.
	 * 
	 * @throws ConsulException if the session could not be renewed.
	 */
	Renewal renewSession() throws ConsulException;
	
	/**
	 * Destroys the session, releasing the locks it holds.
	 * 
	 * @return	Consul's answer: <code>true</code> if the session was destroyed.
	 * 
	 * @throws ConsulException if the request does not complete successfully.
	 */
	boolean destroySession() throws ConsulException;
}
