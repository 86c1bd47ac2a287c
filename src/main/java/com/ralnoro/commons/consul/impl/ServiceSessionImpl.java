/*
 * Wraps one existing Consul session, whose ID is fixed at construction, and renews or destroys it
 * through the Consul HTTP session API using the injected RestTemplate. Both operations build a
 * fresh URI map from the shared ConsulConfig, add the token header and fill the {session}
 * placeholder with the stored ID. Non-2xx responses and client errors (4xx) are turned into
 * ConsulException.
 */
package com.ralnoro.commons.consul.impl;

import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.commons.consul.Renewal;
import com.ralnoro.commons.consul.ServiceSession;
import com.ralnoro.commons.consul.SessionId;
import com.ralnoro.commons.consul.exception.ConsulException;
import com.ralnoro.commons.consul.util.ConsulUtil;

import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Implementation of the ServiceSession interface; Manages Consul sessions
 *
 */
public class ServiceSessionImpl extends BaseImpl implements ServiceSession {
      /**
       * Never reassigned, so renewal and destruction always target the session that was passed to
       * the constructor.
       */
      private String sessionId;
      
     /*
      *  Constructs the ServiceSessionImpl object with RestTemplate, ConsulConfig,
      *  and sessionID
      */
     public ServiceSessionImpl(RestTemplate restTemplate, ConsulConfig consulConfig, String sessionId) {
    	 this.setConsulConfig(consulConfig);
    	 this.setRestTemplate(restTemplate);
    	 this.sessionId = sessionId;
     }

	@Override
	public String getSessionId() {
		return sessionId;
	}
	
	/*
	 * Renews the session for a given period of time
	 */
	@Override
	public Renewal renewSession() throws ConsulException {
		ConsulUtil utils = new ConsulUtil(consulConfig);

		HttpHeaders httpHeaders = new HttpHeaders();
		consulConfig.addHeaderXConsulToken(httpHeaders);
		HttpEntity<String> requestEntity = new HttpEntity(httpHeaders);
		Map<String, String> uriVariables = utils.initURIMap();
		uriVariables.put("session", sessionId);
		// The anonymous subclass keeps the List<Renewal> generic type at runtime, so the JSON
		// array body is converted element by element.
		ParameterizedTypeReference<List<Renewal>> typeref = new ParameterizedTypeReference<List<Renewal>>(){};
		try {
			ResponseEntity<List<Renewal>> response = restTemplate.exchange("{scheme}://{host}:{port}/v1/session/renew/{session}",
					HttpMethod.PUT, requestEntity, typeref, uriVariables);
			if (!response.getStatusCode().is2xxSuccessful()) {
				throw new ConsulException("Session renewal failed with status " + response.getStatusCode().value());
			}
			// The renew endpoint answers with a JSON array; only its first entry is returned, and
			// an empty array makes get(0) throw IndexOutOfBoundsException.
			return response.getBody().get(0);
		} catch (HttpClientErrorException ex) {
			throw new ConsulException("Session renewal failed.", ex);
		}
	}


	@Override
	public boolean destroySession() throws ConsulException {

		ConsulUtil utils = new ConsulUtil(this.consulConfig);

		HttpHeaders httpHeaders = new HttpHeaders();
		consulConfig.addHeaderXConsulToken(httpHeaders);
		HttpEntity<SessionId> requestEntity = new HttpEntity(httpHeaders);
		Map<String, String> uriVariables = utils.initURIMap();
		uriVariables.put("session", sessionId);
		try {
			// The response body is read directly as a Boolean that tells whether Consul destroyed
			// the session.
			ResponseEntity<Boolean> response = this.restTemplate.exchange("{scheme}://{host}:{port}/v1/session/destroy/{session}",
					HttpMethod.PUT, requestEntity, Boolean.class, uriVariables);
			if (!response.getStatusCode().is2xxSuccessful()) {
				throw new ConsulException("Session destruction failed with status " + response.getStatusCode().value());
			}
			// The Boolean is unboxed to the primitive return type, so a missing body would throw
			// NullPointerException.
			return response.getBody();
		} catch (HttpClientErrorException ex) {
			throw new ConsulException("Session destruction failed.", ex);
		}
	}
}
