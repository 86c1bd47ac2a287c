/*
 * Deserializes three Consul health entries with Jackson and checks isHealthy. Passing and warning
 * statuses count as healthy, and a single critical check, whether first or last, makes the entry
 * unhealthy.
 */
package com.ralnoro.commons.consul.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

class ServiceHealthTest {

	@Test
	void passingAndWarningChecksAreHealthyCriticalIsNot() throws Exception {
		List<ServiceHealth> health = Jackson2ObjectMapperBuilder.json().build().readValue("""
				[{"Checks": [{"Status": "passing"}, {"Status": "warning"}]},
				 {"Checks": [{"Status": "passing"}, {"Status": "critical"}]},
				 {"Checks": [{"Status": "critical"}, {"Status": "passing"}]}]""", new TypeReference<List<ServiceHealth>>() {});
		assertEquals(List.of(true, false, false), health.stream().map(ServiceHealth::isHealthy).toList());
	}
}
