/*
 * Checks the sources from which ConsulConfig takes its scheme, host and port: the CONSUL_HTTP_ADDR
 * system property, the same key in a Spring Environment, setHost, and spring.cloud.consul
 * properties when ConsulConfig is built as a bean. The system property is JVM-wide state, so
 * assertParsed sets and clears it around each case and every test clears it at the end.
 */
package com.ralnoro.commons.consul;

import static com.ralnoro.commons.consul.ConsulConfig.CONSUL_HTTP_ADDR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.env.MockEnvironment;

class ConsulConfigTest {

	/**
	 * Clearing after each test keeps an address from one test, or from a failed assertion, out of
	 * ConsulConfig objects built later.
	 */
	@AfterEach
	void clearConsulHttpAddr() {
		System.clearProperty(CONSUL_HTTP_ADDR);
	}

	@Test
	void addressComesFromConsulHttpAddrTheHostSetterAndSpringProperties() {
		System.setProperty(CONSUL_HTTP_ADDR, "https://consul-a:8501");
		assertAddress(new ConsulConfig(), "https", "consul-a", 8501);
		System.clearProperty(CONSUL_HTTP_ADDR);
		// The property is cleared first so that only the MockEnvironment supplies the address.
		// With no scheme given, the scheme falls back to http.
		ConsulConfig config = new ConsulConfig(new MockEnvironment().withProperty(CONSUL_HTTP_ADDR, "consul-b:8502"));
		assertAddress(config, "http", "consul-b", 8502);
		// A scheme given in setHost replaces the current scheme, while the port 8502 set earlier
		// stays.
		config.setHost("https://consul-c");
		assertAddress(config, "https", "consul-c", 8502);

		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			// addFirst puts these properties ahead of every other source, so the bean reads this
			// host, port and token.
			context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
					"spring.cloud.consul.host", "consul-d", "spring.cloud.consul.port", "8503", "consul.token", "secret")));
			context.registerBean(ConsulConfig.class);
			context.refresh();
			ConsulConfig bean = context.getBean(ConsulConfig.class);
			assertAddress(bean, "http", "consul-d", 8503);
			assertEquals("secret", bean.getToken());
		}
	}

	@Test
	void consulHttpAddrIsParsedIntoSchemeHostAndPort() {
		assertParsed("consul", "http", "consul", 8500);
		assertParsed("consul:8600", "http", "consul", 8600);
		assertParsed("https://consul:8600", "https", "consul", 8600);
		// A path after the port is dropped; only the scheme, host and port are kept.
		assertParsed("http://consul:8600/ui/", "http", "consul", 8600);

		// A port that is not a number fails with NumberFormatException on all three routes.
		System.setProperty(CONSUL_HTTP_ADDR, "consul:abc");
		assertThrows(NumberFormatException.class, ConsulConfig::getConsulHttpAddrProperties);
		assertThrows(NumberFormatException.class, ConsulConfig::new);
		assertThrows(NumberFormatException.class,
				() -> new ConsulConfig(new MockEnvironment().withProperty(CONSUL_HTTP_ADDR, "consul:abc")));
	}

	private static void assertParsed(String consulHttpAddr, String scheme, String host, int port) {
		System.setProperty(CONSUL_HTTP_ADDR, consulHttpAddr);
		Map<String, String> properties = ConsulConfig.getConsulHttpAddrProperties();
		// The map may leave out scheme and port; a missing scheme counts as http and a missing
		// port as 8500.
		assertEquals(List.of(consulHttpAddr, scheme, host, String.valueOf(port)), List.of(properties.get(CONSUL_HTTP_ADDR),
				properties.getOrDefault("scheme", "http"), properties.get("host"), properties.getOrDefault("port", "8500")));
		assertAddress(new ConsulConfig(), scheme, host, port);
		System.clearProperty(CONSUL_HTTP_ADDR);
		assertAddress(new ConsulConfig(new MockEnvironment().withProperty(CONSUL_HTTP_ADDR, consulHttpAddr)), scheme, host, port);
	}

	private static void assertAddress(ConsulConfig config, String scheme, String host, int port) {
		assertEquals(List.of(scheme, host, port), List.of(config.getScheme(), config.getHost(), config.getPort()));
	}
}
