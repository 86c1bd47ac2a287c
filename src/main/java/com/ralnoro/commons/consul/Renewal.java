package com.ralnoro.commons.consul;

import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * This class represents one session of Consul's answer to the
 * PUT /v1/session/renew/{@code <session>} request.
 */
public class Renewal {
	private String id;
	private String name;
	private String ttl;
	
	/**
	 * Gets the ID of the renewed session.
	 * 
	 * @return	The session ID.
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Sets the ID of the renewed session; JSON: {@code "ID"}.
	 * 
	 * @param id	The session ID.
	 */
	@JsonSetter("ID")
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Gets the name of the renewed session.
	 * 
	 * @return	The session name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name of the renewed session; JSON: {@code "Name"}.
	 * 
	 * @param name	The session name.
	 */
	@JsonSetter("Name")
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Gets the time-to-live of the renewed session, as a duration string (e.g., {@code "30s"}).
	 * 
	 * @return	The session time-to-live.
	 */
	public String getTtl() {
		return ttl;
	}
	
	/**
	 * Sets the time-to-live of the renewed session; JSON: {@code "TTL"}.
	 * 
	 * @param ttl	The session time-to-live.
	 */
	@JsonSetter("TTL")
	public void setTtl(String ttl) {
		this.ttl = ttl;
	}
}
