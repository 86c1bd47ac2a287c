/*
 * Talks to a Consul agent over HTTP through the injected RestTemplate to list, inspect, register
 * and deregister services. Every call builds a fresh ConsulUtil URI map and a header set that
 * carries the Consul token from the shared ConsulConfig, then expands a {scheme}://{host}:{port}
 * endpoint template. getService reads the catalog through getServiceDetails and flattens the nodes
 * into one string, while both setService overloads funnel into createConsulService. Client errors
 * come back as ConsulException, except in removeService, which only logs them.
 */
package com.ralnoro.commons.consul.impl;

import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.commons.consul.Service;
import com.ralnoro.commons.consul.ServiceNode;
import com.ralnoro.commons.consul.ServiceRegistration;
import com.ralnoro.commons.consul.exception.ConsulException;
import com.ralnoro.commons.consul.health.ServiceHealth;
import com.ralnoro.commons.consul.util.ConsulUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Implementation of ServiceRegistration interface.
 *
 */
public class ServiceRegistrationImpl extends BaseImpl implements
		ServiceRegistration {

	private final static Logger LOGGER = LoggerFactory
			.getLogger(ServiceRegistrationImpl.class);

	/**
	 * Both collaborators must be non-null before any call, since every request path dereferences
	 * consulConfig and restTemplate without a check.
	 */
	public ServiceRegistrationImpl(RestTemplate restTemplate,
			ConsulConfig consulConfig) {
		this.setRestTemplate(restTemplate);
		this.setConsulConfig(consulConfig);
	}


	@Override
	public String getService(String name) throws ConsulException {
		// A null tag turns off tag filtering in the two-argument overload, so every node of the
		// service is kept.
		return getService(name, null);
	}

	@Override
	public String getService(String name, String tag)
			throws ConsulException {
		// Stays empty when Consul lists no nodes for the name or when no node carries the
		// requested tag.
		String services = "";
		try {
			List<ServiceNode> serviceNodes = getServiceDetails(name);
			if (!serviceNodes.isEmpty()) {
				services = serviceNodes.stream()
						.filter(s -> tag == null ? true : s.getTags().contains(tag))
						.map(s -> new Service(s.getName(),s.getAddress(),s.getPort(),s.getTags() ))
						.map(s -> new StringBuilder().append(s.getAddress())
								.append("[").append(s.getPort()).append("]"))
						.collect(Collectors.joining(","));

			}
			return services;
		} catch (HttpClientErrorException ex) {
			throw new ConsulException("Retrieving Consul services failed.", ex);
		}
	}


	/**
	 * Get the names of all the services in CONSUL
	 *
	 */
	@Override
	public String[] getServiceNames() throws ConsulException {

		ConsulUtil utils = new ConsulUtil(consulConfig);

		HttpHeaders httpHeaders = new HttpHeaders();
		consulConfig.addHeaderXConsulToken(httpHeaders);
		Map<String, String> uriVariables = utils.initURIMap();
		HttpEntity<List<ServiceNode>> requestEntity = new HttpEntity(httpHeaders);
		try {
			// The catalog endpoint answers with a JSON object keyed by service name, so the body
			// is read as a plain String and parsed with org.json instead of being mapped to a
			// type.
			ResponseEntity<String> response = restTemplate.exchange("{scheme}://{host}:{port}/v1/catalog/services", HttpMethod.GET, requestEntity,
					new ParameterizedTypeReference<String>() {
					}, uriVariables);
			// Catches non-2xx responses that the RestTemplate hands back rather than raising as
			// exceptions.
			if( !response.getStatusCode().is2xxSuccessful()) {
				throw new ConsulException("Retrieving Consul service failed with status " + response.getStatusCode().value());
			}
			// getNames returns the object's keys, which are the service names; for an object with
			// no keys org.json returns null rather than an empty array.
			return JSONObject.getNames(new JSONObject(response.getBody()));
		} catch (HttpClientErrorException ex) {
			// Only HttpClientErrorException (the 4xx family) is wrapped; server errors and I/O
			// failures reach the caller as the RestTemplate raised them.
			throw new ConsulException("Retrieving Consul services failed.", ex);
		}

	}


	/**
	 * Get the health of a service from Consul
	 *
	 */
	@Override
	public List<ServiceHealth> getServiceHealth(String name) {
		ConsulUtil utils = new ConsulUtil(consulConfig);

		HttpHeaders httpHeaders = new HttpHeaders();
		consulConfig.addHeaderXConsulToken(httpHeaders);

		Map<String, String> uriVariables = utils.initURIMap();
		// Fills the {service} placeholder of the health endpoint path with the service name.
		uriVariables.put("service", name);
		HttpEntity<List<ServiceNode>> requestEntity = new HttpEntity(httpHeaders);
		try {
			ResponseEntity<List<ServiceHealth>> response = restTemplate
					.exchange("{scheme}://{host}:{port}/v1/health/service/{service}", HttpMethod.GET,
							requestEntity,
							new ParameterizedTypeReference<List<ServiceHealth>>() {
							},
							uriVariables);
			if( !response.getStatusCode().is2xxSuccessful()) {
				// ConsulException is thrown here without a throws clause, so it must be an
				// unchecked exception.
				throw new ConsulException("Retrieving Consul service health failed with status " + response.getStatusCode().value());
			}
			return response.getBody();
		}
		catch (HttpClientErrorException ex) {
			throw new ConsulException("Retrieving Consul service health failed.", ex);
		}
	}

	/**
	 * Get details of a service from Consul
	 *
	 */
	@Override
	public List<ServiceNode> getServiceDetails(String name) throws ConsulException {
		ConsulUtil utils = new ConsulUtil(consulConfig);

		HttpHeaders httpHeaders = new HttpHeaders();
		consulConfig.addHeaderXConsulToken(httpHeaders);

		Map<String, String> uriVariables = utils.initURIMap();
		uriVariables.put("service", name);
		HttpEntity<List<ServiceNode>> requestEntity = new HttpEntity(httpHeaders);
		try {
			// The catalog returns one ServiceNode per registered instance of the name; getService
			// builds its address string from this list.
			ResponseEntity<List<ServiceNode>> response = restTemplate
					.exchange("{scheme}://{host}:{port}/v1/catalog/service/{service}",
							HttpMethod.GET, requestEntity,
							new ParameterizedTypeReference<List<ServiceNode>>() {
							},
							uriVariables);
			if( !response.getStatusCode().is2xxSuccessful()) {
				throw new ConsulException("Retrieving Consul service failed with status " + response.getStatusCode().value());
			}
			return response.getBody();
		} catch (HttpClientErrorException ex) {
			throw new ConsulException("Retrieving Consul services failed.", ex);
		}

	}

	/**
	 * Creates a new service in Consul
	 *
	 * @param serviceName
	 * @param serverName
	 * @param serverPort
	 * @param list
	 * @return boolean
	 * @throws ConsulException
	 */
	@Override
	public boolean setService(String serviceName, String serverName,
			int serverPort, List<String> list) throws ConsulException {
		Service service = new Service(serviceName, serverName, serverPort, list);
		// Delegates to createConsulService, which performs the HTTP registration and decides the
		// boolean result.
		return createConsulService(service);
	}

	/**
	 * For the given service, create a service ID for the service and store in
	 * Consul directory
	 *
	 * @param serviceName
	 * @param serviceID
	 * @param serverName
	 * @param serverPort
	 * @param list
	 * @return boolean
	 * @throws ConsulException
	 */
	@Override
	public boolean setService(String serviceName, String serviceID,
			String serverName, int serverPort, List<String> list)
			throws ConsulException {
		Service service = new Service(serviceName, serviceID, serverName,
				serverPort, list);
		return createConsulService(service);
	}

	@Override
	public void removeService(String serviceID) {
		final ConsulUtil utils = new ConsulUtil(consulConfig);
		final HttpHeaders httpHeaders = new HttpHeaders();
		consulConfig.addHeaderXConsulToken(httpHeaders);
		final Map<String, String> uriVariables = utils.initURIMap();
		// Fills the {serviceID} placeholder, so the caller must pass the service's ID, not its
		// name.
		uriVariables.put("serviceID", serviceID);

		HttpEntity<String> request = new HttpEntity<>(httpHeaders);

		// Deregistration never throws: both a non-2xx status and a 4xx error are only logged, and
		// the debug line still reports removal after a non-2xx warning.
		try {
			ResponseEntity<String> response = restTemplate.exchange("{scheme}://{host}:{port}/v1/agent/service/deregister/{serviceID}",
					HttpMethod.PUT, request, String.class, uriVariables);
			if (!response.getStatusCode().is2xxSuccessful()) {
				LOGGER.warn("Cache Locator service removal failed with status {} ", response.getStatusCode().value());
			}
			LOGGER.debug("Cache Locator service removed: {}", serviceID);
		} catch (HttpClientErrorException ex) {
			LOGGER.warn("Cache Locator service removal failed.");
		}
	}

	/**
	 * Helper method to set service into consul
	 *
	 * @param service
	 *            represents the Consul service JSON object
	 * @return boolean
	 * @throws ConsulException
	 */
	private boolean createConsulService(Service service) throws ConsulException {
		ConsulUtil utils = new ConsulUtil(consulConfig);

		HttpHeaders httpHeaders = new HttpHeaders();
		consulConfig.addHeaderXConsulToken(httpHeaders);
		Map<String, String> uriVariables = utils.initURIMap();
		// The Service object is sent as the JSON request body, converted by the RestTemplate's
		// message converters.
		HttpEntity<Service> requestEntity = new HttpEntity(service, httpHeaders);
		try {

			ResponseEntity<String> response = restTemplate.exchange("{scheme}://{host}:{port}/v1/agent/service/register", HttpMethod.PUT, requestEntity,
					String.class, uriVariables);
			if (!response.getStatusCode().is2xxSuccessful()) {
				throw new ConsulException("Consul service creation failed with status " + response.getStatusCode().value());
			}
			// Only exactly 200 yields true, so any other 2xx status such as 204 returns false
			// instead of throwing.
			return response.getStatusCode() == HttpStatus.OK;
		} catch (HttpClientErrorException ex) {
			throw new ConsulException("Consul service creation failed.", ex);
		}
	}


}
