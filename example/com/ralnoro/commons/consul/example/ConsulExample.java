/*
 * Starts a Spring Boot application named consul-example and lets Spring Cloud Consul register it
 * with the tags of sas.consul.discovery.tags. Once run() has returned, it builds a
 * ServiceRegistrationImpl from the context's ConsulConfig and RestTemplate beans and reads the
 * service back from the catalog and health endpoints. It then takes, renews and releases a
 * ConsulLock before the try block closes the context.
 */
package com.ralnoro.commons.consul.example;

import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.commons.consul.Renewal;
import com.ralnoro.commons.consul.ServiceNode;
import com.ralnoro.commons.consul.impl.ServiceRegistrationImpl;
import com.ralnoro.commons.consul.lock.ConsulLock;

import java.util.Arrays;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

/**
 * An example host application: it registers with Consul through Spring Cloud Consul, with
 * the extra tags of {@code sas.consul.discovery.tags}, reads its registration back, takes
 * and releases a {@link ConsulLock}, then closes itself.
 */
@SpringBootApplication
public class ConsulExample {
	private static final String NAME = "consul-example";

	@Bean
	ConsulConfig consulConfig() {
		return new ConsulConfig();
	}

	@Bean
	RestTemplate restTemplate() {
		return new RestTemplate();
	}

	public static void main(String[] args) {
		SpringApplication application = new SpringApplication(ConsulExample.class);
		// Default properties have the lowest precedence, so command-line arguments or application
		// properties can override the name, port and tags. Port 0 makes the embedded server pick a
		// free port.
		application.setDefaultProperties(Map.of("spring.application.name", NAME, "server.port", "0",
				"spring.cloud.consul.discovery.register-health-check", "false",
				"sas.consul.discovery.tags", "example, commons-consul"));
		// Spring Cloud Consul has registered the application by the time run() returns.
		try (ConfigurableApplicationContext context = application.run(args)) {
			ConsulConfig config = context.getBean(ConsulConfig.class);
			ServiceRegistrationImpl registration = new ServiceRegistrationImpl(context.getBean(RestTemplate.class), config);
			System.out.println("Consul services: " + Arrays.toString(registration.getServiceNames()));
			System.out.println(NAME + " instances: " + registration.getService(NAME));
			for (ServiceNode node : registration.getServiceDetails(NAME)) {
				System.out.println(NAME + " tags: " + node.getTags());
			}
			// get(0) expects at least one registered instance; with none the call throws
			// IndexOutOfBoundsException.
			System.out.println(NAME + " healthy: " + registration.getServiceHealth(NAME).get(0).isHealthy());

			ConsulLock lock = new ConsulLock(config, NAME, "example-lock");
			// The order tryLock, renew, unlock matters: renew extends the session that
			// getSessionId reports after tryLock, and unlock ends that session.
			System.out.println("Lock taken: " + lock.tryLock() + ", session " + lock.getSessionId());
			Renewal renewal = lock.renew();
			System.out.println("Lock renewed: session " + renewal.getId() + ", TTL " + renewal.getTtl());
			lock.unlock();
			System.out.println("Lock released");
		}
	}
}
