package com.ralnoro.commons.consul;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;

/**
 * Adds the tags of the {@code sas.consul.discovery.tags} property to the bound
 * {@link ConsulDiscoveryProperties}, before the Consul service registration is built
 * from them.
 * 
 * @see DiscoveryPropertiesConfiguration#loadExtraTags(java.util.List, ConfigurableEnvironment)
 */
public class DiscoveryPropertiesInitializer implements BeanPostProcessor, EnvironmentAware {
	private ConfigurableEnvironment environment;
	
	@Override
	public void setEnvironment(Environment environment) {
		this.environment = (ConfigurableEnvironment) environment;
	}
	
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) {
		if (bean instanceof ConsulDiscoveryProperties properties) {
			DiscoveryPropertiesConfiguration.loadExtraTags(properties.getTags(), environment);
		}
		return bean;
	}
}
