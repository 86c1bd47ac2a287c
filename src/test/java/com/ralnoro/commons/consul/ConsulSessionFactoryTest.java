package com.ralnoro.commons.consul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.commons.consul.exception.ConsulException;
import com.ralnoro.commons.consul.stub.ConsulAgentStub;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

class ConsulSessionFactoryTest {

	@Test
	void sessionIsRenewedThenDestroyed() throws Exception {
		ConsulAgentStub agent = new ConsulAgentStub(0, null);
		try {
			ConsulConfig config = new ConsulConfig();
			config.setHost("127.0.0.1");
			config.setPort(agent.getPort());
			ServiceSession session = ConsulSessionFactory.createSession(new RestTemplate(), config);

			Renewal renewal = session.renewSession();
			assertEquals(session.getSessionId(), renewal.getId());
			assertEquals("30s", renewal.getTtl());
			assertTrue(renewal.getName().startsWith("application-"));
			assertTrue(session.destroySession());
			assertThrows(ConsulException.class, session::renewSession);
		} finally {
			agent.stop();
		}
	}
}
