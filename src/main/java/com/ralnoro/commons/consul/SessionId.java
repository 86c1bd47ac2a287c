package com.ralnoro.commons.consul;

import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * This class represents Consul's answer to the PUT /v1/session/create request.
 */
public class SessionId {
	private String id;
	
	/**
	 * Gets the ID of the created session.
	 * 
	 * @return	The session ID.
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Sets the ID of the created session; JSON: {@code "ID"}.
	 * 
	 * @param id	The session ID.
	 */
	@JsonSetter("ID")
	public void setId(String id) {
		this.id = id;
	}
}
