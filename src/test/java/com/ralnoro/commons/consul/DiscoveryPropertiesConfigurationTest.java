/*
 * Boots a minimal auto-configured application that Spring Cloud Consul registers with a
 * ConsulAgentStub, then reads the catalog entry back to see which tags reached the registration.
 */
package com.ralnoro.commons.consul;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.commons.consul.impl.ServiceRegistrationImpl;
import com.ralnoro.commons.consul.stub.ConsulAgentStub;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.RestTemplate;

class DiscoveryPropertiesConfigurationTest {

	@SpringBootConfiguration
	@EnableAutoConfiguration
	static class Application {
	}

	@Test
	void extraDiscoveryTagsReachTheRegistration() throws Exception {
		// The stub starts first so that its free port can be passed into the application's
		// properties.
		ConsulAgentStub agent = new ConsulAgentStub(0, null);
		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class).properties(
				"spring.application.name=tagged", "server.port=0",
				"spring.cloud.consul.host=127.0.0.1", "spring.cloud.consul.port=" + agent.getPort(),
				"spring.cloud.consul.discovery.register-health-check=false",
				"spring.cloud.consul.discovery.tags=own",
				"sas.consul.discovery.tags= alpha, beta,alpha").run()) {
			ConsulConfig config = new ConsulConfig();
			config.setHost("127.0.0.1");
			config.setPort(agent.getPort());
			List<ServiceNode> nodes = new ServiceRegistrationImpl(new RestTemplate(), config).getServiceDetails("tagged");
			// The tag own from spring.cloud.consul.discovery.tags comes first. The sas tags are
			// trimmed and the repeated alpha is dropped, so " alpha, beta,alpha" adds only alpha
			// and beta.
			assertEquals(List.of("own", "alpha", "beta"), nodes.get(0).getTags());
		} finally {
			agent.stop();
		}
	}
}
