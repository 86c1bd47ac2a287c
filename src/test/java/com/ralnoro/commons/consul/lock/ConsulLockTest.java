package com.ralnoro.commons.consul.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.commons.consul.stub.ConsulAgentStub;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ConsulLockTest {

	@Test
	void lockIsHeldByOneOwnerUntilUnlocked() throws Exception {
		ConsulAgentStub agent = new ConsulAgentStub(0, null);
		try {
			ConsulConfig config = new ConsulConfig();
			config.setHost("127.0.0.1");
			config.setPort(agent.getPort());
			ConsulLock first = new ConsulLock(config, "reports", "nightly");
			ConsulLock second = new ConsulLock(config, "reports", "nightly");

			assertTrue(first.tryLock());
			assertFalse(second.tryLock());
			assertEquals(first.getSessionId(), first.renew().getId());
			first.unlock();
			assertTrue(second.tryLock());

			ConsulLock.setLockRetryTimeout(50);
			CompletableFuture<Void> waiting = CompletableFuture.runAsync(first::lock);
			Thread.sleep(300);
			assertFalse(waiting.isDone());
			second.unlock();
			waiting.get(5, TimeUnit.SECONDS);
			first.unlock();
		} finally {
			agent.stop();
		}
	}
}
