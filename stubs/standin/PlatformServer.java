// Stand-in for the app's platform server (store listing, files, accounts, notes, licence keys), serving a catalogue folder on this machine.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/*
 * The catalogue folder holds catalogue.json and the content and jacket files it names:
 * {"products":[{"id":1, "productId":"free-book", "title":"Free Book", "file":"free.epub", "jacket":"free.png",
 *               "properties":{"price":"0.00", "authors":"A. Writer", "android_paid":false, "search_enabled":true}}],
 *  "collections":[{"id":10, "name":"tafsir", "title":"Tafsir", "parent":9, "products":["free-book"]}],
 *  "users":[{"id":7, "username":"amina", "password":"secret", "email":"amina@example.org", "entitled":["paid-book"]}]}
 * Each property is listed as it stands (true/false as type boolean); the free filter matches "price" as written.
 * The app needs "android_paid" on every product (it stops reading the list at one without it).
 * Collections without "parent" are top level. User ids are above 0; "entitled" may be empty. Notes are kept in memory per user.
 */
public class PlatformServer {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	private final File dir;
	private final JsonNode catalogue;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String baseUrl;
	private final Map<String, JsonNode> tokens = new ConcurrentHashMap<String, JsonNode>();
	private final Map<String, Map<String, ObjectNode>> notes = new HashMap<String, Map<String, ObjectNode>>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private interface Route {
		void handle(HttpExchange exchange) throws Exception;
	}

	public static PlatformServer start(File catalogueDir, int port) {
		try {
			return new PlatformServer(catalogueDir, port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) {
		start(new File(args[0]), Integer.parseInt(args[1]));
	}

	private PlatformServer(File catalogueDir, int port) throws IOException {
		dir = catalogueDir;
		catalogue = MAPPER.readTree(new File(catalogueDir, "catalogue.json"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/platform/";
		server.createContext("/platform/", guard(this::platform));
		server.createContext("/api/", guard(this::account));
		server.createContext("/notes/applications/", guard(this::notes));
		server.createContext("/licence", guard(exchange -> send(exchange, 403, error("Licence keys are not issued by this server"))));
		server.setExecutor(executor);
		server.start();
	}

	/** The URIs (path and query) of the requests received so far. */
	public List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private HttpHandler guard(Route route) {
		return exchange -> {
			try {
				requests.add(exchange.getRequestURI().toString());
				route.handle(exchange);
			} catch (Exception e) {
				send(exchange, 400, error(String.valueOf(e.getMessage())));
			} finally {
				exchange.close();
			}
		};
	}

	private void platform(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath().substring("/platform/".length());
		if (path.startsWith("library/") && path.endsWith("/index.php")) {
			list(exchange, query(exchange));
		} else if (path.startsWith("files/")) {
			file(exchange, catalogueFile("file", path.substring("files/".length())));
		} else if (path.startsWith("images/")) {
			File image = catalogueFile("jacket", path.substring("images/".length()));
			if (image == null) send(exchange, 404, error("Not found"));
			else sendTagged(exchange, Files.readAllBytes(image.toPath()));
		} else {
			send(exchange, 404, error("Not found"));
		}
	}

	private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
		String type = query.get("entitytype");
		List<JsonNode> found = new ArrayList<JsonNode>();
		if (!"listentities".equals(query.get("action"))) {
			send(exchange, 400, error("Unknown action"));
			return;
		} else if ("contentproduct".equals(type)) {
			Map<String, String> properties = filters(query.get("propertyfilters"));
			String collection = filters(query.get("relationfilters")).get("REVERSE_asset");
			Set<String> inCollection = collection == null ? null : collectionProducts(collection);
			List<String> names = query.containsKey("namefilters") ? Arrays.asList(query.get("namefilters").split(",")) : null;
			for (JsonNode product : catalogue.path("products")) {
				String name = product.path("productId").asText();
				boolean match = (names == null || names.contains(name)) && (inCollection == null || inCollection.contains(name));
				for (Map.Entry<String, String> property : properties.entrySet())
					match &= property.getValue().equals(product.path("properties").path(property.getKey()).asText());
				if (match) found.add(product);
			}
		} else if ("assetGroup".equals(type)) {
			for (JsonNode collection : catalogue.path("collections")) found.add(collection);
		} else {
			send(exchange, 400, error("Unknown entity type"));
			return;
		}
		int start = Math.min(Integer.parseInt(query.getOrDefault("start", "0")), found.size());
		int end = Math.min(start + Integer.parseInt(query.getOrDefault("limit", String.valueOf(found.size()))), found.size());
		ObjectNode reply = MAPPER.createObjectNode();
		ArrayNode entities = reply.putArray("entities");
		for (JsonNode node : found.subList(start, end))
			entities.add("assetGroup".equals(type) ? collectionEntity(node) : productEntity(node));
		send(exchange, 200, reply);
	}

	private ObjectNode productEntity(JsonNode product) {
		ObjectNode entity = MAPPER.createObjectNode();
		entity.put("id", product.path("id").asText());
		entity.put("name", product.path("productId").asText());
		entity.put("displayname", product.path("title").asText());
		entity.put("asset_url", baseUrl + "files/" + product.path("file").asText());
		entity.put("asset_file_size", String.valueOf(new File(dir, product.path("file").asText()).length()));
		entity.put("jacket_image", baseUrl + "images/" + product.path("jacket").asText());
		ArrayNode properties = entity.putArray("properties");
		for (Iterator<Map.Entry<String, JsonNode>> it = product.path("properties").getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> field = it.next();
			boolean flag = field.getValue().isBoolean();
			ObjectNode property = properties.addObject();
			property.put("name", field.getKey());
			property.put("type", flag ? "boolean" : "string");
			property.put("value", flag ? (field.getValue().asBoolean() ? "1" : "0") : field.getValue().asText());
		}
		return entity;
	}

	private ObjectNode collectionEntity(JsonNode collection) {
		ObjectNode entity = MAPPER.createObjectNode();
		entity.put("id", collection.path("id").asText());
		entity.put("name", collection.path("name").asText());
		entity.put("displayname", collection.path("title").asText());
		ArrayNode relationships = entity.putArray("relationships");
		ObjectNode parent = relationships.addObject();
		parent.put("relation_type", "REVERSE_assetgroup");
		ArrayNode parents = parent.putArray("related");
		if (collection.has("parent")) parents.add(collection.path("parent").asText());
		ObjectNode children = relationships.addObject();
		children.put("relation_type", "assetgroup");
		ArrayNode childIds = children.putArray("related");
		for (JsonNode child : subCollections(collection)) childIds.add(child.path("id").asText());
		return entity;
	}

	private List<JsonNode> subCollections(JsonNode collection) {
		List<JsonNode> children = new ArrayList<JsonNode>();
		for (JsonNode other : catalogue.path("collections"))
			if (other.has("parent") && other.path("parent").asText().equals(collection.path("id").asText())) children.add(other);
		return children;
	}

	/** The products of the named collection and of the collections nested in it. */
	private Set<String> collectionProducts(String name) {
		Set<String> products = new HashSet<String>();
		List<JsonNode> pending = new ArrayList<JsonNode>();
		for (JsonNode collection : catalogue.path("collections"))
			if (collection.path("name").asText().equals(name)) pending.add(collection);
		while (!pending.isEmpty()) {
			JsonNode collection = pending.remove(0);
			for (JsonNode product : collection.path("products")) products.add(product.asText());
			pending.addAll(subCollections(collection));
		}
		return products;
	}

	/** A file the catalogue names under the given field, or null. */
	private File catalogueFile(String field, String name) {
		for (JsonNode product : catalogue.path("products"))
			if (product.path(field).asText().equals(name) && new File(dir, name).isFile()) return new File(dir, name);
		return null;
	}

	private void file(HttpExchange exchange, File file) throws IOException {
		if (file == null) {
			send(exchange, 404, error("Not found"));
			return;
		}
		long length = file.length(), start = 0, end = length - 1;
		Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
		boolean partial = range.matches();
		if (partial) {
			start = Long.parseLong(range.group(1));
			if (!range.group(2).isEmpty()) end = Math.min(end, Long.parseLong(range.group(2)));
			if (start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(exchange, 416, error("Range not satisfiable"));
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		long left = end - start + 1;
		exchange.sendResponseHeaders(partial ? 206 : 200, left == 0 ? -1 : left);
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			byte[] buffer = new byte[8192];
			for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n)
				exchange.getResponseBody().write(buffer, 0, n);
		}
	}

	private void account(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String method = exchange.getRequestURI().getPath().substring("/api/".length());
		JsonNode user = null;
		ObjectNode reply = MAPPER.createObjectNode();
		if (method.equals("AuthenticateUser")) {
			// The user name and password come as a form in the POST body.
			Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			for (JsonNode candidate : catalogue.path("users"))
				if (candidate.path("username").asText().equals(form.get("userId")) && candidate.path("password").asText().equals(form.get("password")))
					user = candidate;
			if (user == null) {
				send(exchange, 401, error("The user name or password is incorrect"));
				return;
			}
			query.put("authToken", UUID.randomUUID().toString());
			tokens.put(query.get("authToken"), user);
		} else if (method.equals("ForgotPassword")) {
			for (JsonNode candidate : catalogue.path("users"))
				if (candidate.path("email").asText().equalsIgnoreCase(query.get("email"))) user = candidate;
			send(exchange, user == null ? 404 : 200, user == null ? error("No account has that email address") : reply);
			return;
		} else {
			user = tokens.get(query.getOrDefault("authToken", ""));
		}
		if (user == null) {
			send(exchange, 401, error("Not signed in"));
			return;
		}
		switch (method) {
		case "AuthenticateUser":
		case "RenewAuthToken":
			reply.put("authToken", query.get("authToken"));
			reply.put("user", Base64.getEncoder().encodeToString(MAPPER.writeValueAsBytes(Collections.singletonMap("id", user.path("id").asInt()))));
			break;
		case "RetrieveEntitlements":
			reply.put("entitled", user.path("entitled"));
			break;
		case "VerifyEntitlement":
			reply.put("entitled", entitled(user, query.get("productId")));
			break;
		case "RecordPurchase":
			// Validated for a catalogue product that is free or that the user is entitled to.
			boolean validated = false;
			for (JsonNode product : catalogue.path("products"))
				if (product.path("productId").asText().equals(query.get("productId")))
					validated = !product.path("properties").path("android_paid").asBoolean() || entitled(user, query.get("productId"));
			reply.put("purchaseValidated", validated);
			break;
		default:
			send(exchange, 404, error("Unknown method"));
			return;
		}
		send(exchange, 200, reply);
	}

	private static boolean entitled(JsonNode user, String productId) {
		boolean entitled = false;
		for (JsonNode product : user.path("entitled")) entitled |= product.asText().equals(productId);
		return entitled;
	}

	/**
	 * Paths after /notes/applications/: {app}/highlights/ and {app}/bookmarks/ (GET pages, POST arrays),
	 * {app}/assets/{product}/highlights/ and .../bookmarks/ (GET pages), {app}/highlights/{id},
	 * {app}/bookmarks/{id} and {app}/notes/{id} (PUT, DELETE). Notes live inside their highlight.
	 */
	private void notes(HttpExchange exchange) throws Exception {
		JsonNode user = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Token")));
		if (user == null) {
			send(exchange, 401, error("Not signed in"));
			return;
		}
		String[] path = exchange.getRequestURI().getPath().substring("/notes/applications/".length()).split("/");
		boolean asset = path.length == 4 && path[1].equals("assets");
		String kind = asset ? path[3] : path[1];
		String key = path[0] + "/" + user.path("id").asText() + "/";
		String method = exchange.getRequestMethod();
		synchronized (notes) {
			Map<String, ObjectNode> items = notes.computeIfAbsent(key + (kind.equals("notes") ? "highlights" : kind), k -> new LinkedHashMap<String, ObjectNode>());
			if (kind.equals("notes") && path.length == 3 && (method.equals("PUT") || method.equals("DELETE"))) {
				for (ObjectNode highlight : items.values()) {
					JsonNode highlightNotes = highlight.path("notes");
					for (int i = 0; i < highlightNotes.size(); i++) {
						if (!highlightNotes.get(i).path("id").asText().equals(path[2])) continue;
						((ArrayNode) highlightNotes).remove(i);
						if (method.equals("PUT")) ((ArrayNode) highlightNotes).insert(i, dated(MAPPER.readTree(exchange.getRequestBody())));
						send(exchange, 200, null);
						return;
					}
				}
				send(exchange, 404, error("No such note"));
			} else if (!kind.equals("highlights") && !kind.equals("bookmarks") || path.length > 4 || path.length == 4 && !asset) {
				send(exchange, 404, error("Not found"));
			} else if (method.equals("GET") && (asset || path.length == 2)) {
				List<ObjectNode> found = new ArrayList<ObjectNode>();
				for (ObjectNode item : items.values())
					if (!asset || item.path("asset").path("name").asText().equals(path[2]) || item.path("asset").path("id").asText().equals(path[2]))
						found.add(item);
				Map<String, String> query = query(exchange);
				int size = Integer.parseInt(query.getOrDefault("page.size", String.valueOf(Math.max(found.size(), 1))));
				int start = Math.min((Integer.parseInt(query.getOrDefault("page.page", "1")) - 1) * size, found.size());
				Map<String, Object> page = Collections.singletonMap("items", found.subList(start, Math.min(start + size, found.size())));
				sendTagged(exchange, MAPPER.writeValueAsBytes(page));
			} else if (method.equals("POST") && path.length == 2) {
				for (JsonNode item : MAPPER.readTree(exchange.getRequestBody()))
					items.put(item.path("id").asText(), dated(item));
				send(exchange, 200, null);
			} else if (method.equals("PUT") && path.length == 3) {
				items.put(path[2], dated(MAPPER.readTree(exchange.getRequestBody())));
				send(exchange, 200, null);
			} else if (method.equals("DELETE") && path.length == 3) {
				send(exchange, items.remove(path[2]) != null ? 200 : 404, null);
			} else {
				send(exchange, 405, error("Method not allowed"));
			}
		}
	}

	/** Dates arrive as epoch milliseconds (Jackson's default) and are kept in the form the app parses. */
	private static ObjectNode dated(JsonNode item) {
		ObjectNode object = (ObjectNode) item;
		for (String field : new String[] { "createdDate", "updatedDate" })
			if (object.path(field).isNumber())
				object.put(field, new SimpleDateFormat(DATE_FORMAT).format(new Date(object.path(field).asLong())));
		for (JsonNode note : object.path("notes")) dated(note);
		return object;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		return query(exchange.getRequestURI().getRawQuery());
	}

	/** "name=value&name=value", URL-encoded, as a map. */
	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/** "name:value;name:value;" as a map. */
	private static Map<String, String> filters(String filter) {
		Map<String, String> filters = new HashMap<String, String>();
		if (filter != null) {
			for (String pair : filter.split(";")) {
				int colon = pair.indexOf(':');
				if (colon > 0) filters.put(pair.substring(0, colon), pair.substring(colon + 1));
			}
		}
		return filters;
	}

	private static ObjectNode error(String message) {
		ObjectNode error = MAPPER.createObjectNode();
		error.put("errorMessage", message);
		return error;
	}

	private static void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : MAPPER.writeValueAsBytes(body);
		if (body != null) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) exchange.getResponseBody().write(bytes);
	}

	/** A 200 with an ETag of the body, or a 304 when the client already holds that ETag. */
	private static void sendTagged(HttpExchange exchange, byte[] body) throws Exception {
		String tag = String.format("\"%040x\"", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(body)));
		exchange.getResponseHeaders().set("ETag", tag);
		boolean unchanged = tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
		exchange.sendResponseHeaders(unchanged ? 304 : 200, unchanged || body.length == 0 ? -1 : body.length);
		if (!unchanged) exchange.getResponseBody().write(body);
	}
}
