package com.ralnoro.commons.consul;

import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;

/**
 * This class stores configuration values for the Consul host and port.
 * <p>
 * This class may be set directly, leaving its Spring property configuration to Spring,
 * or used as a part of a Spring property bean associated with a
 * {@code spring.cloud.consul} property qualifier.
 */
public class ConsulConfig {
	/**
	 * Environment variable stating explicit Consul HTTP host address for Consul
	 * connectivity.
	 * <p>
	 * Expected value is a URI-formatted string (e.g.,<br>{@code http://192.168.1.100:8500})
	 */
	public static final String CONSUL_HTTP_ADDR = "CONSUL_HTTP_ADDR";
	
	/**
	 * The HTTP header field that is set to the value of the Consul ACL token
	 * when invoking HTTP-based Consul services.
	 */
	public static final String CONSUL_TOKEN_HEADER = "X-Consul-Token";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ConsulConfig.class);
	
	/**
	 * Consul Protocol (often "http" or "https").
	 */
	@Value("${spring.cloud.consul.scheme:http}")
	String scheme = "http";
	/**
	 * Consul host.
	 */
	@Value("${spring.cloud.consul.host:localhost}")
	String host = "localhost";
	/**
	 * Consul port.
	 */
	@Value("${spring.cloud.consul.port:8500}")
    int port = 8500;
	/**
	 * Time-to-live, in seconds.
	 */
	@Value("${spring.cloud.consul.ttl:30}")
    int ttl = 30;
	
	// the environment contains a pseudo property key of CONSUL_HTTP_ADDR, which
	// may not be directly resolved with Spring resolver 
	@Value("${" + CONSUL_HTTP_ADDR + ":#{null}}")
	private String _consulHttpAddr;
	/**
	 * The Consul ACL token used to authenticate Consul transactions.
	 */
	@Value("${consul.token:${CONSUL_TOKEN:${spring.cloud.consul.config.aclToken:${SPRING_CLOUD_CONSUL_CONFIG_ACLTOKEN:}}}}")
	String token;
	
	/**
	 * Constructor that resolves the scheme, host and port from the CONSUL_HTTP_ADDR
	 * system property or environment variable, if set.
	 */
	public ConsulConfig() {
		// Field initializers have already set http, localhost and 8500, so parsed values are
		// compared against those defaults. Spring field injection happens after this constructor
		// returns, so injected property values replace what is resolved here.
		setSchemeHostPort();
	}
	
	/**
	 * Constructor that allows external programmatic configuration of the
	 * {@link #CONSUL_HTTP_ADDR} value from the given environment.
	 * 
	 * @param environment	A configured Environment instance. Must not be null.
	 */
	public ConsulConfig(Environment environment) {
		// getProperty returns null when the key is absent, which makes setSchemeHostPort fall back
		// to the system property and then the environment variable.
		setConsulHttpAddr(environment.getProperty(CONSUL_HTTP_ADDR));
		setSchemeHostPort(); 
	}
	
	/**
	 * Get the Consul HTTP address.
	 * <p>
	 * If the returned value is null or empty, then the regular default search for the
	 * Consul host and port is to be employed.  Otherwise, the returned value is expected
	 * to be a String in the following format:<br>
	 * {@code [scheme://]<host>[:<host_port>]}<br>
	 * where:<br>
	 * {@code [scheme://]} is an optional protocol scheme (e.g., "http", "https").<br>
	 * {@code <host>} is a hostname or IP address and cannot be omitted.<br>
	 * {@code [:<host_port>]} is an optional TCP/IP port for the host agent.<br>
	 * <p>
	 * Samples:<ul>
	 *     <li>{@code consul_svr}</li>
	 *     <li>{@code consul_svr:8500}</li>
	 *     <li>{@code http://consul-svr:7801}</li>
	 * </ul>
	 * 
	 * @return	An HTTP address of the form described above, or null or an empty String if
	 * 			the default search is to be employed.
	 */
	public String getConsulHttpAddr() {
		return _consulHttpAddr;
	}

	/**
	 * Sets the Consul HTTP address.
	 * @param consulHttpAddr	The Consul agent address.
	 */
	public final void setConsulHttpAddr(String consulHttpAddr) {
		_consulHttpAddr = consulHttpAddr;
	}

	/**
	 * Get the Consul Protocol (often "http" or "https").
	 * 
	 * @return	Consul protocol scheme.
	 */
	public String getScheme() {
		return scheme;
	}
	
	/**
	 * Sets the Consul Protocol.
	 * @param scheme	The Consul Protocol.
	 */
	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	/**
	 * Gets the Consul host.
	 * @return	The Consul host.
	 */
	public String getHost() {
		return host;
	}
	
	/**
	 * Sets the Consul host.  If a URI scheme is provided, it will be extracted from
	 * the URI and used to set the <code>scheme</code> property.
	 * 
	 * @param host	The Consul host.
	 */
	public void setHost(String host) {
		if (host != null && host.contains("://")) {
			String[] split = host.split("://");
			this.setScheme(split[0]);
			this.host = split[1]; 
		} else {
			this.host = host;
		}
	}
	
	/**
	 * Gets the Consul port.
	 * @return	The Consul port.
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * Sets the Consul port.
	 * 
	 * @param port	The Consul port.
	 */
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * Gets the Consul service time-to-live in seconds.  It is passed to Consul as a
	 * duration string (e.g., {@code "30s"}).
	 * @return	The Consul service time-to-live in seconds.
	 */
	public int getTtl() {
		// 30 unless set or injected, like the property's default.
		return ttl;
	}
	
	/**
	 * Sets the Consul service time-to-live in seconds.
	 * @param seconds	Time-to-live, in seconds.
	 */
	public void setTtl(int seconds) {
		this.ttl = seconds;
	}
	
	/**
	 * Get the Consul ACL token.
	 * 
	 * @return	ACL token.
	 */
	public String getToken() {
		return token;
	}
	
	/**
	 * Sets the Consul ACL token.
	 * 
	 * @param token	The ACL token.
	 */
	public void setToken(String token) {
		this.token = token;
	}
	
	/**
	 * Adds the configured Consul ACL token to the HTTP header field specified by
	 * {@link #CONSUL_TOKEN_HEADER} iff that value is not <code>null</code>.
	 * 
	 * @param headers	The header to update the consul token.
	 *
	 * @return <code>true</code> if a Consul ACL token was configured and added to the
	 * 		  specified HTTP headers, or <code>false</code> if no Consul ACL token was
	 * 		  configured.
	 */
	public boolean addHeaderXConsulToken(HttpHeaders headers) {
		return addHeaderXConsulToken(headers, getToken());
	}
	
	/**
	 * Adds the specified <code>aclToken</code> to the HTTP header field specified by
	 * {@link #CONSUL_TOKEN_HEADER} iff <code>aclToken</code> is not <code>null</code>.
	 * 
	 * @param headers	The header to update the Consul token.
	 * @param aclToken	The Consul ACL token
	 *
	 * @return <code>true</code> if a Consul ACL token was added to the specified HTTP
	 * 		  headers, or <code>false</code> if <code>aclToken</code> is <code>null</code>.
	 */
	public static boolean addHeaderXConsulToken(HttpHeaders headers, String aclToken) {
		final boolean wasAdded;
		// Only null is skipped; an empty token is still added. headers.add appends, so calling
		// this twice on the same headers yields two values.
		if (null == aclToken) {
			wasAdded = false;
		} else {
			headers.add(CONSUL_TOKEN_HEADER, aclToken);
			wasAdded = true;
			LOGGER.debug("ACL token added to the HTTP header field {}", CONSUL_TOKEN_HEADER);
		}
		return wasAdded;
	}
	
	/**
	 * Parses the value of the {@link #CONSUL_HTTP_ADDR} setting, if explicitly set,
	 * and returns known keys and values that are resolvable from this class.
	 * 
	 * @return	The keys and values that can be obtained from the method. Never
	 * 			<code>null</code>.
	 */
	public static final Map<String, String> getConsulHttpAddrProperties() {
		final Map<String, String> results = new HashMap<>(3);
		
		// Check the system properties first, then the environment variables.
		String consulHttpAddr = System.getProperty(CONSUL_HTTP_ADDR);
		// A system property takes precedence over an environment variable of the same name.
		if (null == consulHttpAddr) {
			consulHttpAddr = System.getenv(CONSUL_HTTP_ADDR);
		}
				
		if (null != consulHttpAddr) {
			// Stored untrimmed even when blank, so the map is non-empty whenever the setting
			// exists.
			results.put(CONSUL_HTTP_ADDR, consulHttpAddr);
			// For clarity, we will be doing explicit parsing of the input.
			String value = (null == consulHttpAddr ? null : consulHttpAddr.trim());
			if (null != value && ! "".equals(value)) {
				String scheme = null;
				String host   = null;
				Integer port  = null;
				if (consulHttpAddr.contains("://")) {  // has a scheme, e.g. "http://"
					final String[] fields = consulHttpAddr.split("://");
					final int numFields = fields.length;
					if (0 < numFields) {
						scheme = fields[0];
						results.put("scheme", scheme);
					}
					// With no "://" or more than one, nothing is left to parse for host and port.
					value = (2 == numFields ? fields[1] : null);
				}
				
				// We should now be only dealing with 'fields[1]'.
				if (null != value && ! "".equals(value)) {
					if (value.contains(":")) {
						// split drops trailing empty strings, so "consul:" yields only a host.
						// With more than one colon only the host is taken and no port.
						String[] subFields = value.split(":");
						int numSubFields = subFields.length;
						if (0 < numSubFields) {
							host = subFields[0];
						}
						if (2 == numSubFields) {
							String portValue = subFields[1];
							// Remove any context root, if applicable
							if (portValue.endsWith("/")) {
								// Cuts from the first '/', e.g. "8500/ui/" becomes "8500". A path
								// without a trailing slash reaches parseInt unchanged.
								portValue = portValue.substring(0, portValue.indexOf('/'));
							}
							// Throws NumberFormatException on a non-numeric port, and the
							// exception propagates to the caller.
							port = Integer.parseInt(portValue);
							// Stored as text; setSchemeHostPort parses it again.
							results.put("port", portValue);
						}
					} else {
						host = value;
					}
					if (null != host) {
						results.put("host", host);
					}
				}
				LOGGER.trace("Parsed {} value '{}' to obtain [scheme={}][host={}][port={}]", CONSUL_HTTP_ADDR, consulHttpAddr, scheme, host, port);
			}
		}
			
		return results;
	}

	/**
	 * Set the Consul agent scheme, host, and port that are explicitly defined in the
	 * {@link #CONSUL_HTTP_ADDR} value.
	 * <p>
	 * This method should only be invoked by the constructor.
	 */
	private final void setSchemeHostPort() {
		
		// Null means no address was given to this instance; an empty or blank one takes the other
		// branch and changes nothing.
		if (null == _consulHttpAddr) {
			// Will set _consulHttpAddr when accessing CONSUL_HTTP_ADDR environment variable
			final Map<String,String> props = getConsulHttpAddrProperties();
			if (! props.isEmpty()) {
				String value = props.get(CONSUL_HTTP_ADDR);
				if (null != value) {
					setConsulHttpAddr(value);
				}
				value = props.get("scheme");
				if (null != value && ! value.equals(this.scheme)) {
					setScheme(value);
				}
				value = props.get("host");
				if (null != value && ! value.equals(this.host)) {
					setHost(value);
				}
				value = props.get("port");
				if (null != value) {
					int intVal = Integer.parseInt(value);
					if (intVal != this.port) {
						setPort(intVal);
					}
				}
			}
		} else {
			// Same parsing rules as getConsulHttpAddrProperties, applied through the setters
			// instead of a map.
			String scheme = null;
			String host   = null;
			Integer port  = null;
			// We will be doing explicit parsing of the input
			String value = _consulHttpAddr.trim();
			if (! "".equals(value)) {
				if (_consulHttpAddr.contains("://")) {  // has a scheme, e.g. "http://"
					final String[] fields = _consulHttpAddr.split("://");
					final int numFields = fields.length;
					if (0 < numFields) {
						scheme = fields[0];
						setScheme(scheme);
					}
					value = (2 == numFields ? fields[1] : null);
				}
				
				// We should now be only dealing with 'fields[1]'.
				if (null != value && ! "".equals(value)) {
					if (value.contains(":")) {
						String[] subFields = value.split(":");
						int numSubFields = subFields.length;
						if (0 < numSubFields) {
							host = subFields[0];
						}
						if (2 == numSubFields) {
							String portValue = subFields[1];
							// Remove any context root, if applicable
							if (portValue.endsWith("/")) {
								portValue = portValue.substring(0, portValue.indexOf('/'));
							}
							port = Integer.parseInt(portValue);
							setPort(port);
						}
					} else {
						host = value;
					}
					if (null != host) {
						setHost(host);
					}
				}
				LOGGER.trace("Parsed {} value '{}' to obtain [scheme={}][host={}][port={}]", CONSUL_HTTP_ADDR, _consulHttpAddr, scheme, host, port);
			}
		}
	}
}
