/*
 * Exercises ServiceRegistrationImpl end to end against one ConsulAgentStub that all tests of the
 * class share, started before and stopped after them. A second, token-protected stub serves the
 * ACL test. Because the agent is shared, each test uses its own service name, so one test's
 * registrations do not change another's counts.
 */
package com.ralnoro.commons.consul.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.commons.consul.ServiceNode;
import com.ralnoro.commons.consul.exception.ConsulException;
import com.ralnoro.commons.consul.health.ServiceHealth;
import com.ralnoro.commons.consul.stub.ConsulAgentStub;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

class ServiceRegistrationImplTest {
	private static ConsulAgentStub agent;
	private static ServiceRegistrationImpl registration;

	@BeforeAll
	static void startAgent() throws Exception {
		agent = new ConsulAgentStub(0, null);
		registration = new ServiceRegistrationImpl(new RestTemplate(), configFor(agent));
	}

	@AfterAll
	static void stopAgent() {
		agent.stop();
	}

	private static ConsulConfig configFor(ConsulAgentStub consul) {
		ConsulConfig config = new ConsulConfig();
		config.setHost("127.0.0.1");
		config.setPort(consul.getPort());
		return config;
	}

	@Test
	void aclTokenIsSentWithEachRequest() throws Exception {
		ConsulAgentStub secured = new ConsulAgentStub(0, "secret");
		try {
			ConsulConfig config = configFor(secured);
			config.setToken("secret");
			// A 200 answer gives true. The same call without the token gets 403 from the stub,
			// which surfaces as ConsulException rather than false.
			assertTrue(new ServiceRegistrationImpl(new RestTemplate(), config).setService("orders", "10.0.0.1", 8080, List.of()));
			ServiceRegistrationImpl withoutToken = new ServiceRegistrationImpl(new RestTemplate(), configFor(secured));
			assertThrows(ConsulException.class, () -> withoutToken.setService("orders", "10.0.0.1", 8080, List.of()));
		} finally {
			secured.stop();
		}
	}

	@Test
	void servicesAreRegisteredAndRemoved() {
		assertTrue(registration.setService("billing", "10.0.0.1", 8080, List.of()));
		// The first call lets the ID default to the name billing and the second uses billing-2, so
		// two separate instances exist, each removed by its own ID.
		assertTrue(registration.setService("billing", "billing-2", "10.0.0.2", 8081, List.of()));
		assertEquals(2, registration.getServiceDetails("billing").size());

		registration.removeService("billing-2");
		registration.removeService("billing");
		assertTrue(registration.getServiceDetails("billing").isEmpty());
	}

	@Test
	void servicesAreFoundByNameAndTag() {
		// Instances come back in registration order, so get(0) below is search-1.
		registration.setService("search", "search-1", "10.0.1.1", 9200, List.of("primary"));
		registration.setService("search", "search-2", "10.0.1.2", 9201, List.of("replica"));

		assertTrue(Arrays.asList(registration.getServiceNames()).contains("search"));
		ServiceNode node = registration.getServiceDetails("search").get(0);
		assertEquals(List.of("search", "10.0.1.1", 9200, List.of("primary")),
				List.of(node.getName(), node.getAddress(), node.getPort(), node.getTags()));
		// getService joins address[port] of each instance with commas; with the tag replica only
		// search-2 remains.
		assertEquals("10.0.1.1[9200],10.0.1.2[9201]", registration.getService("search"));
		assertEquals("10.0.1.2[9201]", registration.getService("search", "replica"));
	}

	@Test
	void serviceHealthHoldsNodeServiceAndChecks() {
		registration.setService("inventory", "10.0.2.1", 7000, List.of("v1"));

		ServiceHealth health = registration.getServiceHealth("inventory").get(0);
		assertEquals("10.0.2.1", health.getService().getServiceAddress());
		assertEquals(List.of("v1"), health.getService().getTags());
		assertEquals("127.0.0.1", health.getNode().getAddress());
		assertEquals("passing", health.getChecks().get(0).getStatus());
		assertTrue(health.isHealthy());
	}
}
