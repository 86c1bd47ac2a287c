/*
 * Runs ConsulSessionFactory against an in-process ConsulAgentStub on a free port. One test follows
 * a session through create, renew and destroy. The other captures the factory's TRACE output with
 * a Logback ListAppender and checks that the ACL token never appears in it.
 */
package com.ralnoro.commons.consul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static org.junit.jupiter.api.Assertions.assertFalse;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.ralnoro.commons.consul.exception.ConsulException;
import com.ralnoro.commons.consul.stub.ConsulAgentStub;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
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
			// The stub echoes the session's name and TTL on renew, so 30s and the application-
			// prefix are what the factory sent when it created the session.
			assertEquals("30s", renewal.getTtl());
			assertTrue(renewal.getName().startsWith("application-"));
			assertTrue(session.destroySession());
			// After destroy the stub no longer knows the session and answers renew with 404, which
			// the factory raises as ConsulException.
			assertThrows(ConsulException.class, session::renewSession);
		} finally {
			agent.stop();
		}
	}

	@Test
	void traceLogDoesNotShowTheToken() throws Exception {
		ConsulAgentStub agent = new ConsulAgentStub(0, "secret-token");
		ch.qos.logback.classic.Logger log = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ConsulSessionFactory.class);
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		log.addAppender(appender);
		log.setLevel(Level.TRACE);
		try {
			ConsulConfig config = new ConsulConfig();
			config.setHost("127.0.0.1");
			config.setPort(agent.getPort());
			config.setToken("secret-token");
			ConsulSessionFactory.createSession(new RestTemplate(), config).destroySession();

			// Without this check, an empty log would pass the token check below without any TRACE
			// output being tested.
			assertFalse(appender.list.isEmpty());
			appender.list.forEach(event -> assertFalse(event.getFormattedMessage().contains("secret-token")));
		} finally {
			log.detachAppender(appender);
			// A null level makes the logger inherit its parent's level again, so later tests do
			// not run at TRACE.
			log.setLevel(null);
			agent.stop();
		}
	}
}
