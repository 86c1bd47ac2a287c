package com.ralnoro.commons.consul;

import com.ralnoro.commons.consul.exception.ConsulException;
import com.ralnoro.commons.consul.health.ServiceHealth;

import java.util.List;

/**
 * Registers services with a Consul agent and looks them up in its catalog.
 */
public interface ServiceRegistration {
	
	/**
	 * Gets the instances of a service.
	 * 
	 * @param name	The name of the service.
	 * @return	The instances as {@code address[port]}, joined by commas; empty if there are none.
	 * @throws ConsulException if the request does not complete successfully.
	 */
	String getService(String name) throws ConsulException;
	
	/**
	 * Gets the instances of a service that carry a tag.
	 * 
	 * @param name	The name of the service.
	 * @param tag	The tag that the instances carry; <code>null</code> for all of them.
	 * @return	The instances as {@code address[port]}, joined by commas; empty if there are none.
	 * @throws ConsulException if the request does not complete successfully.
	 */
	String getService(String name, String tag) throws ConsulException;
	
	/**
	 * Gets the names of all the services in the catalog.
	 * 
	 * @return	The service names.
	 * @throws ConsulException if the request does not complete successfully.
	 */
	String[] getServiceNames() throws ConsulException;
	
	/**
	 * Gets the health of every instance of a service.
	 * 
	 * @param name	The name of the service.
	 * @return	The node, service and checks of each instance.
	 */
	List<ServiceHealth> getServiceHealth(String name);
	
	/**
	 * Gets the catalog entries of a service.
	 * 
	 * @param name	The name of the service.
	 * @return	One entry an instance.
	 * @throws ConsulException if the request does not complete successfully.
	 */
	List<ServiceNode> getServiceDetails(String name) throws ConsulException;
	
	/**
	 * Registers a service whose ID is its name.
	 * 
	 * @param serviceName	The name of the service.
	 * @param serverName	The address of the service.
	 * @param serverPort	The port of the service.
	 * @param list			The service tags.
	 * @return	<code>true</code> if Consul answered 200.
	 * @throws ConsulException if the request does not complete successfully.
	 */
	boolean setService(String serviceName, String serverName, int serverPort, List<String> list) throws ConsulException;
	
	/**
	 * Registers a service with an explicit ID.
	 * 
	 * @param serviceName	The name of the service.
	 * @param serviceID		The ID of the service.
	 * @param serverName	The address of the service.
	 * @param serverPort	The port of the service.
	 * @param list			The service tags.
	 * @return	<code>true</code> if Consul answered 200.
	 * @throws ConsulException if the request does not complete successfully.
	 */
	boolean setService(String serviceName, String serviceID, String serverName, int serverPort, List<String> list) throws ConsulException;
	
	/**
	 * Deregisters a service.
	 * 
	 * @param serviceID	The ID of the service.
	 */
	void removeService(String serviceID);
}
