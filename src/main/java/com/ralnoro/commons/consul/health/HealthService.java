package com.ralnoro.commons.consul.health;

import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a service health status object from consul.  All of the consul
 * health objects construct the response entity from the GET /v1/health/{@code <state>}
 * request.
 * 
 * @see ServiceHealth
 * @see HealthCheck
 * @see HealthNode
 */
public class HealthService {
	private String serviceId;
	private String serviceName;
	/**
	 * Final and never null; setTags copies into it, so getTags always returns this same live list.
	 */
	private final List<String> tags = new ArrayList<>();
	private String serviceAddress;
	/**
	 * Primitive fields stay 0 or false when the JSON omits their keys.
	 */
	private int port;
	private boolean enableTagOverride;
	private int createIndex;
	private int modifyIndex;
	
	/**
	 * Gets the ID of the service.  <i>I.e.</i>, {@code consul.proxy.foo.abc123}.
	 * 
	 * @return	The ID of the service.
	 */
	public String getServiceId() {
		return serviceId;
	}
	
	/**
	 * Sets the ID of the service; JSON: {@code "ID"}.
	 * 
	 * @param serviceId	The ID of the service.
	 */
	@JsonSetter("ID")
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	
	/**
	 * Gets the name of the service.
	 * 
	 * @return The name of the service.
	 */
	public String getServiceName() {
		return serviceName;
	}
	
	/**
	 * Sets the name of the service; JSON: {@code "Service"}.
	 * 
	 * @param serviceName	The name of the service.
	 */
	@JsonSetter("Service")
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	/**
	 * Gets the list of the service tags.
	 * 
	 * @return The service tags.  Never <code>null</code>, but may be empty.
	 */
	public List<String> getTags() {
		// Changes by the caller alter this object's tags.
		return tags;
	}
	
	/**
	 * Replaces the list of the service tags; JSON: {@code "Tags"}.
	 * 
	 * @param tags	The service tags.
	 * 
	 */
	@JsonSetter("Tags")
	public void setTags(List<String> tags) {
		// Replaces rather than merges; order and duplicates are kept. A null argument throws
		// NullPointerException after the list is cleared.
		this.tags.clear();
		this.tags.addAll(tags);
	}
	
	/**
	 * Gets the service address.
	 * 
	 * @return The service address.
	 */
	public String getServiceAddress() {
		return serviceAddress;
	}
	
	/**
	 * Sets the service address; JSON: {@code "Address"}.
	 * 
	 * @param serviceAddress	The service address.
	 */
	@JsonSetter("Address")
	public void setServiceAddress(String serviceAddress) {
		this.serviceAddress = serviceAddress;
	}
	
	/**
	 * Gets the service port number.
	 * 
	 * @return The service port number.
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * Sets the service port number; JSON: {@code "Port"}.
	 * 
	 * @param port 	The service port number.
	 */
	@JsonSetter("Port")
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * enableTagOverride
	 * 
	 * @return enableTagOverride.
	 */
	public boolean isEnableTagOverride() {
		return enableTagOverride;
	}
	
	/**
	 * Sets the enableTagOverride; JSON: {@code "EnableTagOverride"}.
	 *
	 * @param enableTagOverride enableTagOverride.
	 */
	@JsonSetter("EnableTagOverride")
	public void setEnableTagOverride(boolean enableTagOverride) {
		this.enableTagOverride = enableTagOverride;
	}
	
	/**
	 * Gets the Consul's createIndex for the service.
	 * 
	 * @return The createIndex.
	 * 
	 * @see #setCreateIndex(int)
	 */
	public int getCreateIndex() {
		return createIndex;
	}
	
	/**
	 * Sets the Consul Create Index; JSON: {@code "CreateIndex"}.
	 * 
	 * @param createIndex 	Consul Create Index
	 * 
	 * @see #getCreateIndex()
	 */
	@JsonSetter("CreateIndex")
	public void setCreateIndex(int createIndex) {
		this.createIndex = createIndex;
	}
	
	/**
	 * Gets the Consul Modify Index for the service.
	 * 
	 * @return The modifyIndex.
	 * 
	 * @see #setModifyIndex(int)
	 */
	public int getModifyIndex() {
		return modifyIndex;
	}
	
	/**
	 * Sets the Consul Modify Index; JSON: {@code "ModifyIndex"}.
	 * 
	 * @param modifyIndex	 	Consul Modify Index
	 * 
	 * @see #getModifyIndex()
	 */
	@JsonSetter("ModifyIndex")
	public void setModifyIndex(int modifyIndex) {
		this.modifyIndex = modifyIndex;
	}
	
}
