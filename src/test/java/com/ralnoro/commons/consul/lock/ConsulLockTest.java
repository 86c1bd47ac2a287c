/*
 * Tests ConsulLock against a fresh ConsulAgentStub for each test, so no lock keys or sessions
 * carry over. Two ConsulLock objects with the same service and name compete for one key. The first
 * test covers tryLock, renew, unlock and a blocking lock that waits for release. The second covers
 * a repeated tryLock, an interrupted wait and a key taken while unlock is running.
 */
package com.ralnoro.commons.consul.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.commons.consul.Renewal;
import com.ralnoro.commons.consul.ServiceSession;
import com.ralnoro.commons.consul.stub.ConsulAgentStub;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConsulLockTest {
	private ConsulAgentStub agent;
	private ConsulConfig config;

	@BeforeEach
	void startAgent() throws Exception {
		agent = new ConsulAgentStub(0, null);
		config = new ConsulConfig();
		config.setHost("127.0.0.1");
		config.setPort(agent.getPort());
	}

	@AfterEach
	void stopAgent() {
		agent.stop();
	}

	@Test
	void lockIsHeldByOneOwnerUntilUnlocked() throws Exception {
		ConsulLock first = new ConsulLock(config, "reports", "nightly");
		ConsulLock second = new ConsulLock(config, "reports", "nightly");

		assertTrue(first.tryLock());
		assertFalse(second.tryLock());
		assertEquals(first.getSessionId(), first.renew().getId());
		first.unlock();
		assertTrue(second.tryLock());

		// A short retry timeout makes the blocked lock() retry often, so it gets the key soon
		// after second.unlock(). The 300 ms sleep shows that it is still waiting before then.
		ConsulLock.setLockRetryTimeout(50);
		CompletableFuture<Void> waiting = CompletableFuture.runAsync(first::lock);
		Thread.sleep(300);
		assertFalse(waiting.isDone());
		second.unlock();
		waiting.get(5, TimeUnit.SECONDS);
		first.unlock();
	}

	@Test
	void holderKeepsTheLockAgainstOtherAttempts() throws Exception {
		ConsulLock first = new ConsulLock(config, "reports", "weekly");
		ConsulLock second = new ConsulLock(config, "reports", "weekly");

		// A second attempt through the same lock leaves the holder's session in place.
		assertTrue(first.tryLock());
		String held = first.getSessionId();
		assertFalse(first.tryLock());
		assertEquals(held, first.getSessionId());

		// An interrupted wait throws rather than returning without the lock.
		Thread.currentThread().interrupt();
		assertThrows(InterruptedException.class, second::lockInterruptibly);

		// A client that takes the key while unlock is still running keeps it.
		ServiceSession session = first.serviceSession;
		first.serviceSession = new ServiceSession() {
			public String getSessionId() {
				return session.getSessionId();
			}

			public Renewal renewSession() {
				return session.renewSession();
			}

			public boolean destroySession() {
				boolean destroyed = session.destroySession();
				assertTrue(second.tryLock());
				return destroyed;
			}
		};
		first.unlock();
		assertFalse(new ConsulLock(config, "reports", "weekly").tryLock());
	}
}
