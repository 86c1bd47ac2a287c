/*
 * A stand-in for a Consul agent, for the tests and the README's example; it is not Consul.
 * It answers, on 127.0.0.1 only, the HTTP API endpoints that this library and Spring Cloud
 * Consul's registration call, and keeps sessions, lock keys and services in memory. It runs
 * no health checks: every instance shows the node's "serfHealth" check as passing.
 */
package com.ralnoro.commons.consul.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a Consul agent. Start it with {@code main([port [token]])}, or in-process with
 * {@link #ConsulAgentStub(int, String)}; port 0 takes a free one.
 */
public class ConsulAgentStub {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String NODE = "consul-stand-in";
	private static final String NODE_ADDRESS = "127.0.0.1";

	private final HttpServer server;
	private final String token;
	private final Map<String, Session> sessions = new HashMap<>();
	/** Lock keys and the session that holds each. */
	private final Map<String, String> heldKeys = new HashMap<>();
	/** Registered services by ID. */
	private final Map<String, Service> services = new LinkedHashMap<>();
	private long index = 1;

	private static final class Session {
		final String id = UUID.randomUUID().toString();
		final String name;
		final String ttl;
		final long ttlMillis;
		long expiresAt;

		Session(String name, String ttl) {
			this.name = name;
			this.ttl = ttl;
			// The stub reads the TTL as the digits before its last character, in seconds, so 1m
			// gives one second and 500ms fails; Consul accepts any duration.
			this.ttlMillis = 1000L * Long.parseLong(ttl.substring(0, ttl.length() - 1));
			renew();
		}

		void renew() {
			expiresAt = System.currentTimeMillis() + ttlMillis;
		}

		boolean expired() {
			return ttlMillis > 0 && System.currentTimeMillis() > expiresAt;
		}
	}

	private record Service(String id, String name, String address, int port, List<String> tags, long createIndex) {
	}

	/**
	 * Starts the stand-in on 127.0.0.1.
	 *
	 * @param port	The port, or 0 for a free one.
	 * @param token	The ACL token that every request must carry in X-Consul-Token, or null for none.
	 * @throws IOException if the port cannot be bound.
	 */
	public ConsulAgentStub(int port, String token) throws IOException {
		this.token = token;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		ConsulAgentStub agent = new ConsulAgentStub(args.length > 0 ? Integer.parseInt(args[0]) : 8500,
				args.length > 1 ? args[1] : null);
		System.out.println("Consul agent stand-in listening on http://127.0.0.1:" + agent.getPort()
				+ (agent.token == null ? "" : " (ACL token required)"));
		Thread.currentThread().join();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			try {
				// The stub accepts the token only in X-Consul-Token; Consul also accepts it as an
				// Authorization Bearer header.
				if (token != null && !token.equals(exchange.getRequestHeaders().getFirst("X-Consul-Token"))) {
					send(exchange, 403, "Permission denied");
					return;
				}
				// Sessions here expire exactly at their TTL, and only when a request arrives;
				// Consul may keep a session for up to twice its TTL.
				sessions.values().removeIf(session -> session.expired() && release(session.id));
				JsonNode body = JSON.readTree(exchange.getRequestBody().readAllBytes());
				route(exchange, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), body,
						query(exchange.getRequestURI().getRawQuery()));
			} catch (Exception ex) {
				send(exchange, 500, String.valueOf(ex));
			}
		}
	}

	private void route(HttpExchange exchange, String request, JsonNode body, Map<String, String> query) throws IOException {
		String rest;
		if (request.equals("PUT /v1/session/create")) {
			// Behavior and the other session options are ignored, so keys of an ended session are
			// always freed, never deleted as Consul's delete behavior would.
			Session session = new Session(body.path("Name").asText(""), body.path("TTL").asText("0s"));
			sessions.put(session.id, session);
			send(exchange, 200, Map.of("ID", session.id));
		} else if ((rest = tail(request, "PUT /v1/session/renew/")) != null) {
			Session session = sessions.get(rest);
			if (session == null) {
				send(exchange, 404, "Session id '" + rest + "' not found");
				return;
			}
			session.renew();
			send(exchange, 200, List.of(Map.of("ID", session.id, "Name", session.name, "TTL", session.ttl)));
		} else if ((rest = tail(request, "PUT /v1/session/destroy/")) != null) {
			sessions.remove(rest);
			send(exchange, 200, release(rest));
		} else if ((rest = tail(request, "PUT /v1/kv/")) != null && query.containsKey("acquire")) {
			String session = query.get("acquire");
			if (!sessions.containsKey(session)) {
				send(exchange, 500, "invalid session \"" + session + "\"");
				return;
			}
			heldKeys.putIfAbsent(rest, session);
			send(exchange, 200, session.equals(heldKeys.get(rest)));
		} else if ((rest = tail(request, "PUT /v1/kv/")) != null && query.containsKey("release")) {
			send(exchange, 200, heldKeys.remove(rest, query.get("release")));
		} else if ((rest = tail(request, "DELETE /v1/kv/")) != null) {
			heldKeys.remove(rest);
			send(exchange, 200, true);
		} else if (request.equals("PUT /v1/agent/service/register")) {
			String name = body.path("Name").asText();
			String id = body.hasNonNull("ID") ? body.get("ID").asText() : name;
			List<String> tags = new ArrayList<>();
			body.path("Tags").forEach(tag -> tags.add(tag.asText()));
			services.put(id, new Service(id, name, body.path("Address").asText(""), body.path("Port").asInt(), tags, ++index));
			send(exchange, 200, "");
		} else if ((rest = tail(request, "PUT /v1/agent/service/deregister/")) != null) {
			if (services.remove(rest) == null) {
				send(exchange, 404, "Unknown service ID");
				return;
			}
			index++;
			send(exchange, 200, "");
		} else if (request.equals("GET /v1/catalog/services")) {
			Map<String, Set<String>> names = new LinkedHashMap<>();
			services.values().forEach(s -> names.computeIfAbsent(s.name, n -> new LinkedHashSet<>()).addAll(s.tags));
			send(exchange, 200, names);
		} else if ((rest = tail(request, "GET /v1/catalog/service/")) != null) {
			// The tag query parameter is ignored here and at the health endpoint, so every
			// instance is returned; Consul filters by it.
			send(exchange, 200, instances(rest).stream().map(s -> Map.of("Node", NODE, "Address", NODE_ADDRESS,
					"ServiceID", s.id, "ServiceName", s.name, "ServiceAddress", s.address,
					"ServicePort", s.port, "ServiceTags", s.tags)).toList());
		} else if ((rest = tail(request, "GET /v1/health/service/")) != null) {
			send(exchange, 200, instances(rest).stream().map(s -> Map.of(
					"Node", Map.of("Node", NODE, "Address", NODE_ADDRESS,
							"TaggedAddresses", Map.of("lan", NODE_ADDRESS, "wan", NODE_ADDRESS),
							"CreateIndex", 1, "ModifyIndex", 1),
					"Service", Map.of("ID", s.id, "Service", s.name, "Tags", s.tags, "Address", s.address,
							"Port", s.port, "EnableTagOverride", false,
							"CreateIndex", s.createIndex, "ModifyIndex", s.createIndex),
					"Checks", List.of(Map.of("Node", NODE, "CheckID", "serfHealth", "Name", "Serf Health Status",
							"Status", "passing", "ServiceID", "", "ServiceName", "")))).toList());
		} else {
			send(exchange, 404, "");
		}
	}

	/** The part of the request after the prefix, or null when the request does not start with it. */
	private static String tail(String request, String prefix) {
		return request.startsWith(prefix) ? request.substring(prefix.length()) : null;
	}

	private List<Service> instances(String name) {
		return services.values().stream().filter(s -> s.name.equals(name)).toList();
	}

	/** Frees the keys that a session holds; always true, which is also Consul's answer to a destroy. */
	private boolean release(String sessionId) {
		heldKeys.values().removeIf(sessionId::equals);
		return true;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
					keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private void send(HttpExchange exchange, int status, Object answer) throws IOException {
		byte[] bytes;
		if (answer instanceof String text) {
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			bytes = text.getBytes(StandardCharsets.UTF_8);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			bytes = JSON.writeValueAsBytes(answer);
		}
		// The stub returns an index but ignores an index query parameter, so no request blocks as
		// a Consul blocking query would.
		exchange.getResponseHeaders().set("X-Consul-Index", String.valueOf(index));
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
