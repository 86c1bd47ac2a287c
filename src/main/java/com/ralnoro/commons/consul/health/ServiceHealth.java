package com.ralnoro.commons.consul.health;

import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the health status of a service.
 * 
 * @see HealthService
 * @see HealthCheck
 * @see HealthNode
 */
public class ServiceHealth {
	/**
	 * Compared case-sensitively with each check's status in isHealthy.
	 */
	public static final String PASSING_VALUE = "passing";
	public static final String WARNING_VALUE = "warning";
	private HealthNode node;
	private HealthService service;
	private final List<HealthCheck> checks = new ArrayList<>();
	
	/**
	 * Gets the health status of a node.
	 * 
	 * @return The health status of a node.
	 */
	public HealthNode getNode() {
		return node;
	}
	
	/**
	 * Sets the health status of a node; JSON: {@code "Node"}.
	 * 
	 * @param health	The health status of a node.
	 */
	@JsonSetter("Node")
	public void setNode(HealthNode health) {
		node = health;
	}
	
	/**
	 * Gets the health status of a service.
	 * 
	 * @return The health status of a service.
	 */
	public HealthService getService() {
		return service;
	}
	
	/**
	 * Sets the health status of a service; JSON: {@code "Service"}.
	 * 
	 * @param service	The health status of a service.
	 */
	@JsonSetter("Service")
	public void setService(HealthService service) {
		this.service = service;
	}
	
	/**
	 * Gets the list of the health status objects of the checks.
	 * 
	 * @return The list of the health status objects of the checks.
	 * 
	 * @see #setChecks(List) 
	 */
	public List<HealthCheck> getChecks() {
		return checks;
	}
	
	/**
	 * Replaces the list of health status objects of the checks; JSON: {@code "Checks"}.
	 * 
	 * @param checks 	A list of the health status objects of the checks.
	 * 
	 * @see #getChecks() 
	 */
	@JsonSetter("Checks")
	public void setChecks(List<HealthCheck> checks) {
		// Replaces rather than merges; a null argument throws NullPointerException after the list
		// is cleared.
		this.checks.clear();
		this.checks.addAll(checks);
	}
	
	/**
	 * Gets the health status of the service.  The service is healthy if the status of
	 * every check is "passing" or "warning".
	 * 
	 * @return Returns true if the service is healthy.
	 */
	public boolean isHealthy() {
		if(checks == null) {
			return true;
		}
		boolean result = true;
		// An empty list counts as healthy. Once one check fails, && skips the status calls for the
		// rest. Any other status, e.g. "critical", makes the result false; a null status throws
		// NullPointerException while the result is still true.
		for(HealthCheck check : checks) {
			result = result &&
			(check.getStatus().equals(PASSING_VALUE) ||
			 check.getStatus().equals(WARNING_VALUE));
		}
		
		return result;
	}
}
