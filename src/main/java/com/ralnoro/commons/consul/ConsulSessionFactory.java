package com.ralnoro.commons.consul;

import com.ralnoro.commons.consul.exception.ConsulException;
import com.ralnoro.commons.consul.impl.ServiceSessionImpl;
import com.ralnoro.commons.consul.util.ConsulUtil;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Factory for creating {@link ServiceSession} objects from {@link RestTemplate} and
 * {@link ConsulConfig} objects.
 * <p>
 * The sessions are created through the Consul {@code /v1/session/create} endpoint.
 * <p>
 * This class holds no state.
 *
 * @see ServiceSession
 */
public class ConsulSessionFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConsulSessionFactory.class);
	
	/**
	 * Creates a ServiceSession from the given parameters.  The application name is
	 * defaulted to {@code "application"} and the  TTL is set to be the value
	 * stored in the ConsulConfig.
	 * 
	 * @param restTemplate	RestTemplate to be used to create the session.
	 * @param consulConfig	ConsulConfig with Consul connection configuration information.
	 * 
	 * @return A ServiceSession object containing the session data returned from consul.
	 * 
	 * @throws ConsulException if the call to consul does not complete sucessfully.
	 */
	public static ServiceSession createSession(RestTemplate restTemplate, ConsulConfig consulConfig) throws ConsulException {
		// Uses "application" as the session name prefix.
		return createSession(restTemplate, consulConfig, "application", consulConfig.getTtl());
	}

	/**
	 * Creates a {@link ServiceSession} from the given parameters.  This defaults the
	 * session TTL to be the value stored in the {@link ConsulConfig}.
	 * 
	 * @param restTemplate	The RestTemplate to be used to create the session.
	 * @param consulConfig	The ConsulConfig with Consul connection configuration information.
	 * @param application	The name of the application the session is created for.
	 * 
	 * @return A ServiceSession object containing the session data returned from consul.
	 * 
	 * @throws ConsulException if the call to consul does not complete sucessfully.
	 */
	public static ServiceSession createSession(RestTemplate restTemplate, ConsulConfig consulConfig, String application) throws ConsulException {
		return createSession(restTemplate, consulConfig, application, consulConfig.getTtl());
	}
	
	/**
	 * Creates a {@link ServiceSession} from the given parameters.
	 * 
	 * @param restTemplate	The RestTemplate to be used to create the session.
	 * @param consulConfig	The ConsulConfig with Consul connection configuration information.
	 * @param application	The name of the application the session is created for.
	 * @param ttl			The length of time (seconds) until the session expires.
	 * 
	 * @return A ServiceSession object containing the session data returned from consul.
	 * 
	 * @throws ConsulException if the call to consul does not complete sucessfully.
	 */
	public static ServiceSession createSession(RestTemplate restTemplate, ConsulConfig consulConfig, String application, int ttl) throws ConsulException {
		ConsulUtil consulUtils = new ConsulUtil(consulConfig);
		UUID uuid = UUID.randomUUID();
		// A random UUID keeps names unique per call, e.g. application "orders" gives "orders-"
		// followed by the UUID.
		String sessionName = new StringBuilder(50).append(application).append("-").append(uuid).toString();
		// Consul expects a duration string, e.g. ttl 30 gives "30s".
		String sessionTtl = new StringBuilder(5).append(ttl).append('s').toString();
		// Must supply the scheme, host and port variables of the URI template used below.
		Map<String, String> paraMap = consulUtils.initURIMap();
		Map<String, Object> data = new HashMap<>();
		data.put("Name", sessionName);
		data.put("TTL", sessionTtl);
		HttpHeaders headers = new HttpHeaders();
		headers.add("Content-Type", "application/json");
		// Adds the header only when a token is configured; the return value is not needed here.
		consulConfig.addHeaderXConsulToken(headers);
		HttpEntity<Map<String, Object>> request = new HttpEntity<>(data, headers);
		
		LOGGER.trace("Sending request: " + request.getBody());
		
		try {
			// With the default error handler, 4xx and 5xx responses already throw a
			// RestClientException; the status check below catches any other non-2xx status.
			ResponseEntity<SessionId> response = restTemplate.exchange(
					"{scheme}://{host}:{port}/v1/session/create", HttpMethod.PUT,
					request, SessionId.class, paraMap);
			SessionId consulKVSession = response.getBody();
			if (!response.getStatusCode().is2xxSuccessful()) {
				throw new ConsulException("Session creation failed with status " +
				                          response.getStatusCode().value());
			}
			return new ServiceSessionImpl(restTemplate, consulConfig, consulKVSession.getId());
		} catch (RestClientException ex) {
			// Wraps client failures, keeping the cause, so callers only handle ConsulException.
			throw new ConsulException("Session creation failed.", ex);
		}
	}
}
