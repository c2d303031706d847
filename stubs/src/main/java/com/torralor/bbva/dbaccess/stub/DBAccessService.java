/*
 * Answers requests under /dbaccess/svc from in-memory maps of JSON objects, one id-ordered map per
 * class name, with one id counter per service shared by every class, so ids are unique across
 * classes and start at 1. handle is synchronized, so requests run one at a time over that shared
 * state; any exception becomes status 500 with an error field, and a null answer becomes 204 with
 * no body. Paths are businessData/class for POST and PUT, businessData/class/findByIds,
 * findByField, findByQuery or findAll, businessData/class/id for a read or DELETE, with a field
 * name after it for a relation, and merData for all classes.
 */
package com.torralor.bbva.dbaccess.stub;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torralor.bbva.dbaccess.annotations.JsonDataObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * STAND-IN for the REST data-access service that DBAccessClient calls; the real service cannot be
 * had here. It keeps the entities in memory as JSON, by class name, under ids it assigns. It holds
 * no query definitions: every query name of findByQuery and merData runs as the match of all its
 * f=field=value filters.
 */
public class DBAccessService implements HttpHandler {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final Map<String, TreeMap<Long, ObjectNode>> entities = new HashMap<>();

	private long lastId;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in data-access service on http://localhost:" + server.getAddress().getPort() + "/dbaccess/svc");
	}

	/** Starts a server on the port (0: any free one) serving a new, empty service. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		addContext(server);
		server.start();
		return server;
	}

	/** Serves a new, empty service under /dbaccess/svc of the server, http or https. */
	public static void addContext(HttpServer server) {
		server.createContext("/dbaccess/svc", new DBAccessService());
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		JsonNode answer;
		int status = 200;
		try {
			answer = answer(exchange);
		} catch (Exception e) {
			status = 500;
			answer = MAPPER.createObjectNode().put("error", e.getMessage());
		}
		if (answer == null || answer.isNull() || answer.isMissingNode()) {
			exchange.sendResponseHeaders(204, -1);
		} else {
			byte[] body = MAPPER.writeValueAsBytes(answer);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private JsonNode answer(HttpExchange exchange) throws Exception {
		String[] path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length() + 1).split("/");
		Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
		String method = exchange.getRequestMethod();
		if (path[0].equals("merData")) {
			return page(entities.values().stream().flatMap(e -> e.values().stream())
					.sorted(Comparator.comparingLong(e -> e.get("id").asLong())), query);
		}
		if (!path[0].equals("businessData") || path.length < 2) {
			throw new Exception("Ruta no soportada: " + exchange.getRequestURI().getPath());
		}
		Class<?> type = Class.forName(path[1]);
		TreeMap<Long, ObjectNode> stored = entities.computeIfAbsent(path[1], k -> new TreeMap<>());
		if (path.length == 2) {
			ObjectNode entity = (ObjectNode) MAPPER.readTree(exchange.getRequestBody());
			jsonColumns(entity, type);
			if (method.equals("POST")) {
				entity.put("id", ++lastId);
			} else if (!method.equals("PUT") || !stored.containsKey(entity.path("id").asLong())) {
				throw new Exception("No existe " + path[1] + " con id " + entity.get("id"));
			}
			stored.put(entity.get("id").asLong(), entity);
			return entity;
		}
		switch (path[2]) {
		case "findByIds":
			return MAPPER.valueToTree(values(query.get("ids")).stream().map(id -> stored.get(Long.valueOf(id)))
					.filter(e -> e != null).collect(Collectors.toList()));
		case "findByField":
			List<String> values = values(query.get("f"));
			return MAPPER.valueToTree(stored.values().stream().filter(e -> values.contains(text(e.get(path[3]))))
					.collect(Collectors.toList()));
		case "findByQuery":
		case "findAll":
			return page(stored.values().stream(), query);
		default:
			Long id = Long.valueOf(path[2]);
			if (method.equals("DELETE")) {
				stored.remove(id);
				return null;
			}
			ObjectNode entity = stored.get(id);
			if (entity == null || path.length < 4) {
				return entity;
			}
			// A relation is answered as its own type, its JSON columns as JSON
			JsonNode relation = entity.path(path[3]).deepCopy();
			Type t = type.getDeclaredField(path[3]).getGenericType();
			jsonColumns(relation, (Class<?>) (t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments()[0] : t));
			return relation;
		}
	}

	/** Each @JsonDataObject field of the type whose value is JSON text becomes that JSON. */
	private static void jsonColumns(JsonNode node, Class<?> type) {
		if (node.isArray()) {
			node.forEach(n -> jsonColumns(n, type));
			return;
		}
		for (Field f : type.getDeclaredFields()) {
			JsonNode value = node.get(f.getName());
			if (value != null && value.isTextual() && !value.asText().isBlank() && f.isAnnotationPresent(JsonDataObject.class)) {
				try {
					((ObjectNode) node).set(f.getName(), MAPPER.readTree(value.asText()));
				} catch (JsonProcessingException e) {
					// Not JSON text: kept as text
				}
			}
		}
	}

	/** The entities matching every f=field=value filter, page p (from 0) of c. */
	private static ArrayNode page(Stream<ObjectNode> entities, Map<String, List<String>> query) {
		List<String[]> filters = query.getOrDefault("f", List.of()).stream()
				.map(f -> decode(f).split("=", 2))
				.collect(Collectors.toList());
		int p = Integer.parseInt(query.get("p").get(0));
		int c = Integer.parseInt(query.get("c").get(0));
		return MAPPER.valueToTree(entities
				.filter(e -> filters.stream().allMatch(f -> f.length == 2 && f[1].equals(text(e.get(f[0])))))
				.skip((long) p * c).limit(c).collect(Collectors.toList()));
	}

	private static String text(JsonNode value) {
		return value == null || value.isNull() ? null : value.isValueNode() ? value.asText() : value.toString();
	}

	private static Map<String, List<String>> query(String rawQuery) {
		Map<String, List<String>> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] kv = pair.split("=", 2);
			query.computeIfAbsent(kv[0], k -> new ArrayList<>()).add(kv.length > 1 ? kv[1] : "");
		}
		return query;
	}

	/** The comma-separated values of a parameter, each URL-decoded. */
	private static List<String> values(List<String> parameter) {
		return Arrays.stream(parameter.get(0).split(",")).filter(v -> !v.isEmpty())
				.map(DBAccessService::decode).collect(Collectors.toList());
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}
}
