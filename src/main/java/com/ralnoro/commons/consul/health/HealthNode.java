package com.ralnoro.commons.consul.health;

import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a node health status object from consul.  All of the consul
 * health objects construct the response entity from the GET /v1/health/{@code <state>}
 * request.
 * 
 * @see ServiceHealth
 * @see HealthService
 * @see HealthCheck
 */
public class HealthNode {
	private String nodeName;
	private String nodeAddress;
	/**
	 * Final and never null; the setter copies entries in, so the getter always returns this same
	 * instance.
	 */
	private final Map<String, String> taggedAddresses = new HashMap<>();
	/**
	 * Stays 0 when the JSON has no "CreateIndex" field, as does modifyIndex.
	 */
	private int createIndex;
	private int modifyIndex;
	
	/**
	 * Gets the name of the node.
	 * 
	 * @return The name of the node.
	 */
	public String getNodeName() {
		return nodeName;
	}
	
	/**
	 * Sets the name of the node; JSON: {@code "Node"}.
	 * 
	 * @param nodeName	The name of the node.
	 */
	@JsonSetter("Node")
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	
	/**
	 * Gets the address of the node.
	 * 
	 * @return The address of the node.
	 */
	public String getAddress() {
		return nodeAddress;
	}
	
	/**
	 * Sets the address of the node; JSON: {@code "Address"}.
	 * 
	 * @param address	The address of the node.
	 */
	@JsonSetter("Address")
	public void setAddress(String address) {
		this.nodeAddress = address;
	}
	
	/**
	 * Gets the tagged addresses of the node.
	 * 
	 * @return A map of tagged addresses.
	 * 
	 * @see #setTaggedAddresses(java.util.Map)
	 */
	public Map<String, String> getTaggedAddresses() {
		// Returns the live map, so changes by the caller alter this node.
		return taggedAddresses;
	}
	
	/**
	 * Replaces the tagged addresses of the node; JSON: {@code "TaggedAddresses"}.
	 * 
	 * @param taggedAddresses	A map of tagged addresses.
	 * 
	 * @see #getTaggedAddresses()
	 */
	@JsonSetter("TaggedAddresses")
	public void setTaggedAddresses(Map<String, String> taggedAddresses) {
		// Replaces rather than merges. A null argument throws NullPointerException after the map
		// is already cleared.
		this.taggedAddresses.clear();
		this.taggedAddresses.putAll(taggedAddresses);
	}
	
	/**
	 * Get the Consul Create Index for the node.
	 * 
	 * @return	Consul Create Index
	 */
	public int getCreateIndex() {
		return createIndex;
	}
	
	/**
	 * Set the Consul Create Index; JSON: {@code "CreateIndex"}.
	 * 
	 * @param createIndex 	Consul Create Index
	 */
	@JsonSetter("CreateIndex")
	public void setCreateIndex(int createIndex) {
		this.createIndex = createIndex;
	}
	
	/**
	 * Get the Consul Modify Index for this node.
	 * 
	 * @return	Consul Modify Index
	 */
	public int getModifyIndex() {
		return modifyIndex;
	}
	
	/**
	 * Set the Consul Modify Index; JSON: {@code "ModifyIndex"}.
	 * 
	 * @param modifyIndex	 	Consul Modify Index
	 */
	@JsonSetter("ModifyIndex")
	public void setModifyIndex(int modifyIndex) {
		this.modifyIndex = modifyIndex;
	}
	
}
