package com.ralnoro.commons.consul;

import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents one service instance of Consul's answer to the
 * GET /v1/catalog/service/{@code <service>} request.
 */
public class ServiceNode {
	private String name;
	private String address;
	private int port;
	private List<String> tags = new ArrayList<>();
	
	/**
	 * Gets the name of the service.
	 * 
	 * @return	The name of the service.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name of the service; JSON: {@code "ServiceName"}.
	 * 
	 * @param name	The name of the service.
	 */
	@JsonSetter("ServiceName")
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Gets the address of the service.
	 * 
	 * @return	The address of the service.
	 */
	public String getAddress() {
		return address;
	}
	
	/**
	 * Sets the address of the service; JSON: {@code "ServiceAddress"}.
	 * 
	 * @param address	The address of the service.
	 */
	@JsonSetter("ServiceAddress")
	public void setAddress(String address) {
		this.address = address;
	}
	
	/**
	 * Gets the port of the service.
	 * 
	 * @return	The port of the service.
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * Sets the port of the service; JSON: {@code "ServicePort"}.
	 * 
	 * @param port	The port of the service.
	 */
	@JsonSetter("ServicePort")
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * Gets the service tags.
	 * 
	 * @return	The service tags.
	 */
	public List<String> getTags() {
		return tags;
	}
	
	/**
	 * Sets the service tags; JSON: {@code "ServiceTags"}.
	 * 
	 * @param tags	The service tags.
	 */
	@JsonSetter("ServiceTags")
	public void setTags(List<String> tags) {
		this.tags = tags;
	}
}
