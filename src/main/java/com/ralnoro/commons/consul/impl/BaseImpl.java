package com.ralnoro.commons.consul.impl;

import com.ralnoro.commons.consul.ConsulConfig;

import org.springframework.web.client.RestTemplate;

/**
 * An abstract helper class for implementations to hold common RestTemplate and
 * ConsulConfig classes.
 *
 */
public abstract class BaseImpl {
	/**
	 * Package-visible so subclasses here use both fields directly; both must be set before any
	 * request is made.
	 */
	RestTemplate restTemplate;
	ConsulConfig consulConfig;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public void setConsulConfig(ConsulConfig consulConfig) {
		this.consulConfig = consulConfig;
	}


}
