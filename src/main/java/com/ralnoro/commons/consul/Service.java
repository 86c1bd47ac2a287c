package com.ralnoro.commons.consul;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * This class represents a service definition, the JSON body of the
 * PUT /v1/agent/service/register request.
 */
public class Service {
	@JsonProperty("ID")
	private final String id;
	@JsonProperty("Name")
	private final String name;
	@JsonProperty("Address")
	private final String address;
	@JsonProperty("Port")
	private final int port;
	@JsonProperty("Tags")
	private final List<String> tags;
	
	/**
	 * Constructs a service whose ID Consul defaults to its name.
	 * 
	 * @param name		The name of the service.
	 * @param address	The address of the service.
	 * @param port		The port of the service.
	 * @param tags		The service tags.
	 */
	public Service(String name, String address, int port, List<String> tags) {
		this(name, null, address, port, tags);
	}
	
	/**
	 * Constructs a service with an explicit ID.
	 * 
	 * @param name		The name of the service.
	 * @param id		The ID of the service.
	 * @param address	The address of the service.
	 * @param port		The port of the service.
	 * @param tags		The service tags.
	 */
	public Service(String name, String id, String address, int port, List<String> tags) {
		this.name = name;
		this.id = id;
		this.address = address;
		this.port = port;
		this.tags = tags;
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
	 * Gets the port of the service.
	 * 
	 * @return	The port of the service.
	 */
	public int getPort() {
		return port;
	}
}
