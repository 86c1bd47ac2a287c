package com.ralnoro.commons.consul;

import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;

import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoServiceRegistrationAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;

/**
 * Use this class to define properties for customizing the Consul service discovery
 * registration mechanism.
 *  
 */
@Configuration
// Configured before the Consul auto service registration.
@AutoConfigureBefore(ConsulAutoServiceRegistrationAutoConfiguration.class)
public class DiscoveryPropertiesConfiguration {
	private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryPropertiesConfiguration.class);
	
	/**
	 * Bean definition.
	 * @return	DiscoveryPropertiesInitializer bean.
	 */
	@Bean
	public DiscoveryPropertiesInitializer discoveryPropertiesInitializer() {
		return new DiscoveryPropertiesInitializer();
	}
	
	/**
	 * Reads the comma-separated {@code sas.consul.discovery.tags} property from every
	 * property source of the environment and appends each trimmed tag that is not
	 * already present to the given list.
	 *
	 * @param tagList	The list of tags to extend.
	 * @param env		The environment whose property sources are searched.
	 */
	public static void loadExtraTags(List<String> tagList, ConfigurableEnvironment env) {
		// Any failure is swallowed, so the list may be only partly extended.
		try {
			MutablePropertySources propertySources = env.getPropertySources();
			// Property sources are visited in precedence order, and tags from every source are
			// merged in first-seen order.
			propertySources.forEach(source -> {
				try {
					String key = "sas.consul.discovery.tags";
					// A non-string value throws here and is caught per source, so the remaining
					// sources are still read.
					String discoveryTags =  (String) source.getProperty(key);
					if (discoveryTags != null) {
						// E.g. " a, b,a" adds "a" and "b" once each; "a,,b" also adds an empty
						// tag.
						String [] options = discoveryTags.split(",");
						for (String val : options) {
							val = val.trim();
							if (!tagList.contains(val)) {
								LOGGER.debug("New discovery tag found: {}", val);
								tagList.add(val);
							}
						}
					}
				} catch(Exception e1) {
					// no usable tags in this source
				}
			});
		} catch(Exception e) {
			// not good enough to kill the process
		}
	}
}
