package com.ralnoro.commons.consul.util;

import com.ralnoro.commons.consul.ConsulConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the URI variables of the Consul agent requests from a {@link ConsulConfig}.
 */
public class ConsulUtil {
	private final ConsulConfig consulConfig;
	
	/**
	 * Constructs the helper for the given configuration.
	 * 
	 * @param consulConfig	The Consul connection configuration.
	 */
	public ConsulUtil(ConsulConfig consulConfig) {
		this.consulConfig = consulConfig;
	}
	
	/**
	 * Sets the consul config info on URI variables.
	 *
	 * @return A new mutable map holding "scheme", "host" and "port", to which callers
	 * 			add the variables of their own URI templates.
	 */
	public Map<String, String> initURIMap() {
		Map<String, String> uriVariables = new HashMap<>();
		uriVariables.put("scheme", consulConfig.getScheme());
		uriVariables.put("host", consulConfig.getHost());
		uriVariables.put("port", String.valueOf(consulConfig.getPort()));
		return uriVariables;
	}
}
