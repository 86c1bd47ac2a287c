package com.ralnoro.commons.consul.lock;

import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.commons.consul.ConsulSessionFactory;
import com.ralnoro.commons.consul.Renewal;
import com.ralnoro.commons.consul.ServiceSession;
import com.ralnoro.commons.consul.exception.ConsulException;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * ConsulLock implements the java.util.concurrent.locks.Lock interface. 
 * It acquires a lock in Consul by creating a key in the Consul KV store.
 * 
 * The "tryLock" can be used for acquiring a lock with a wait time and a
 * lease duration.
 * 
 * This class uses the ConsulSessionFactory and ServiceSession implementations.
 * 
 *
 */
public class ConsulLock implements Lock {

	/**
	 * Wait between attempts in lock() and lockInterruptibly(), in milliseconds; the default is
	 * 10000.
	 */
	@Value("#{'${sas.consul.lock.retry.timer:10000}'}")
	private static int lockRetryTimer = 10000;

	private static final Logger logger = LoggerFactory.getLogger(ConsulLock.class);

	private static final String URI_PATH_ACQUIRELOCK = "{scheme}://{host}:{port}/v1/kv/locks/{application}/{lockName}?acquire={session}";
	private static final String URI_PATH_RELEASELOCK = "{scheme}://{host}:{port}/v1/kv/locks/{application}/{lockName}?release={session}";
	private static final String URI_PATH_DELETELOCK  = "{scheme}://{host}:{port}/v1/kv/locks/{application}/{lockName}";
	
	/**
	 * Static, so KV calls from all ConsulLock instances in this JVM are serialized, not just the
	 * calls for one lock.
	 */
	private static final Object LOCK_SYNC_OBJECT  = new Object();

	

	private RestTemplate restTemplate = new RestTemplate();
	private ConsulConfig consulConfig;

	protected ServiceSession serviceSession;

	protected  String sessionId;
	protected String application;
	protected String lockName;
	protected int timeout;
	private Map<String, String> uriVariables;
	private HttpHeaders httpHeaders;


	/**
	 * Static: this changes the retry wait for every ConsulLock, in milliseconds.
	 */
	public static void setLockRetryTimeout(int timeout) {
		lockRetryTimer = timeout;
	}

	/**
	 * Constructor for ConsulLock. It sets the locking application
	 * name and the name of the lock
	 *
	 * @param consulConfig
	 * @param application
	 * @param lockName
	 */
	public ConsulLock(ConsulConfig consulConfig, String application, String lockName) {
		// Uses a default lease of 30 seconds.
		this(consulConfig,application,lockName,30);
	}

	/**
	 * Constructor for ConsulLock. It sets the locking application
	 * name, the name of the lock and the timeout (in seconds).
	 *
	 * @param consulConfig
	 * @param application
	 * @param lockName
	 * @param timeoutInSeconds
	 */
	public ConsulLock(ConsulConfig consulConfig, String application,
			String lockName,  int timeoutInSeconds) {

		this.consulConfig = consulConfig;

		this.application = application;
		this.lockName = lockName;
		this.timeout = timeoutInSeconds;
		this.httpHeaders = new HttpHeaders();
		this.httpHeaders.add("Content-Type", "application/json") ;
		consulConfig.addHeaderXConsulToken(this.httpHeaders);
		// Replaced by a fresh map, with the "session" variable, each time tryLock acquires the lock.
		this.uriVariables = initURIMap();

	}

	/**
	 * Acquires the lock. If the lock is not available, the current
	 * thread will block in a Sleep for as long as lockRetryTimer in milliseconds;
	 * when tryLock fails, does another tryLock.
	 * It also allows for the use of Timeout.
	 *
	 */
	@Override
	public void lock()  {
		// Each failed attempt has already destroyed its own session, so retries leave no open
		// sessions behind. An interrupt does not stop the wait; it is restored once the lock is held.
		boolean interrupted = false;
		while (!tryLock()) {
			try {
				Thread.sleep(lockRetryTimer);
			}
			catch (Exception e) {
				interrupted |= e instanceof InterruptedException;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Acquires the lock, same as above. It also allows for the thread to be
	 * interrupted while waiting for the lock becoming free.
	 */
	@Override
	public void lockInterruptibly() throws InterruptedException {
		while (!tryLock()) {
			try {
				Thread.sleep(lockRetryTimer);
			}
			catch (InterruptedException ex) {
				throw ex;
			}
		}
	}

	/**
	 * Acquires the lock only if it is free at the time of invocation; relies on tryLock.
	 */
	@Override
	public boolean tryLock()  {
		try {
			// The configured timeout becomes the session lease, not a wait time; only one acquire
			// attempt is made.
			return tryLock(timeout, TimeUnit.SECONDS);
		}catch (InterruptedException e) {
			return false;
		}
	}

	public String getSessionId() {
		return this.sessionId;
	}

	/**
	 * Acquires the lock if it is free within the given waiting time and the current
	 * thread has not been interrupted. More particularly, it does the following:
	 * 
	 * 1) Creates a session: A session is useful to create a "lease" for the lock
	 *    that can get renewed or destroyed.
	 * 2) Acquire a lock: Creates a KV on Consul and associates the session ID with it.
	 */
	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException  {
		
		
		// A new session is created on every attempt, with a TTL of the given time in whole
		// seconds, so 1500 ms becomes 1. toIntExact throws ArithmeticException if the seconds
		// exceed int range.
		// Kept local until the key is acquired, so a failed attempt leaves the holder's session alone.
		ServiceSession serviceSession = ConsulSessionFactory.createSession(this.restTemplate, this.consulConfig, this.application, Math.toIntExact(unit.toSeconds(time)));
		String sessionId = serviceSession.getSessionId();
		logger.debug("Consul session created: " + sessionId);
		// Must be set before the acquire URI is expanded; unlock() removes it again.
		Map<String, String> uriVariables = initURIMap();
		uriVariables.put("session", sessionId);
		try {

			HttpEntity<Map<String,Object>> requestEntity = new HttpEntity<Map<String,Object>>(this.httpHeaders);
			ResponseEntity<String> response;
			synchronized(LOCK_SYNC_OBJECT) {
				response = this.restTemplate.exchange(URI_PATH_ACQUIRELOCK, HttpMethod.PUT, requestEntity, String.class, uriVariables);
			}
			if( !response.getStatusCode().is2xxSuccessful()) {
				throw new ConsulException("Lock acquisition failed with status " + response.getStatusCode().value());
			}
			// Any body other than "true" (case ignored), including a null body, counts as not
			// acquired.
			Boolean acquired = Boolean.valueOf(response.getBody());
			if(acquired) {
				this.serviceSession = serviceSession;
				this.sessionId = sessionId;
				this.uriVariables = uriVariables;
				logger.debug("Consul lock acquired: " + this.application + ":" + this.lockName);
			} else {
				logger.debug("Consul lock not acquired for "  + this.application + ":" + this.lockName + ". Destroying Consul session " + sessionId);
				// The session is destroyed at once so that a failed attempt leaves nothing behind.
				serviceSession.destroySession();
			}
			return acquired;
		}catch(RestClientException ex) {
			// The attempt's session is destroyed here too; a failure to do so does not hide this one.
			try {
				serviceSession.destroySession();
			} catch (RuntimeException destroyFailure) {
				ex.addSuppressed(destroyFailure);
			}
			throw new ConsulException("Lock acquisition failed.", ex);
		}
		
	}
	
	
	/**
	 * Extends the lease of the session from the last tryLock; serviceSession is null until tryLock
	 * has run.
	 */
	public Renewal renew() {
		return this.serviceSession.renewSession();
	}
	

	/**
	 * Releases the lock held.
	 */
	@Override
	public void unlock()  {

		// Precondition: a preceding tryLock must have set serviceSession and the "session" URI
		// variable.
		HttpEntity<Map<String,Object>> requestEntity = new HttpEntity<Map<String,Object>>(this.httpHeaders);

		logger.debug("Unlocking " + this.application + ":" + this.lockName);
		
		synchronized(LOCK_SYNC_OBJECT) {
			// Order matters: delete the key while this session still holds it, so no other holder's
			// key is deleted, then release it, then destroy the session even if a request fails.
			// The delete URI ignores the extra session variable.
			try {
				this.restTemplate.exchange(URI_PATH_DELETELOCK, HttpMethod.DELETE, requestEntity, String.class, this.uriVariables);
				this.restTemplate.exchange(URI_PATH_RELEASELOCK, HttpMethod.PUT, requestEntity, String.class, this.uriVariables);
			} finally {
				logger.debug("Destroying Consul session " + this.sessionId);
				this.serviceSession.destroySession();
			}
		}
		// Clears the session so the next tryLock sets a fresh one.
		this.uriVariables.remove("session");
	}

	
	/**
	 * This class does not support conditions.
	 * This is an optional feature in the Lock abstraction.
	 */
	@Override
	public Condition newCondition() {
		throw new UnsupportedOperationException("Conditions are not implemented for Consul locks.");
	}
	
	/**
	 * Sets the consul config info on URI variables.
	 *
	 * @return Map containing URI variables
	 */
	public Map<String, String> initURIMap() {
		// Returns a new mutable map, because tryLock adds "session" and unlock removes it.
		Map<String, String> uriVariables = new HashMap<>();
		uriVariables.put("scheme", this.consulConfig.getScheme());
		uriVariables.put("host", this.consulConfig.getHost());
		uriVariables.put("port", String.valueOf(this.consulConfig.getPort()));
		uriVariables.put("application", this.application);
		uriVariables.put("lockName", this.lockName);
		return uriVariables;
	}
	
	
}
