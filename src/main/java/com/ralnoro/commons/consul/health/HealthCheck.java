package com.ralnoro.commons.consul.health;

import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * This class represents the status of a health check from consul.  All of the consul
 * health objects construct the response entity from the GET /v1/health/{@code <state>}
 * request.
 * 
 * @see ServiceHealth
 * @see HealthService
 * @see HealthNode
 */
public class HealthCheck {
	private String status;
	
	/**
	 * Gets the status of the check (e.g., "passing", "warning" or "critical").
	 * 
	 * @return	The status of the check.
	 */
	public String getStatus() {
		return status;
	}
	
	/**
	 * Sets the status of the check; JSON: {@code "Status"}.
	 * 
	 * @param status	The status of the check.
	 */
	@JsonSetter("Status")
	public void setStatus(String status) {
		this.status = status;
	}
}
