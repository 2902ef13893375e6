// Stand-in for Twitch's Helix API (the part that TwitchApi calls), since this machine can't reach
// Twitch. It needs nothing beyond the JDK, holds the channels' state and answers from it.
// Start it with: java stubs/TwitchHelixStandIn.java port=PORT users=LOGIN,LOGIN,...
//   [moderator=LOGIN:CHANNEL_LOGIN ...] [token=TOKEN:LOGIN:SCOPE,SCOPE,... ...]
// users comes first; each user gets an id (1001, 1002, ...). The tests start it in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitchHelixStandIn {

	/** Users by id. */
	public final Map<String, String> users = new LinkedHashMap<>();
	/** The account and the scopes of each access token. */
	public final Map<String, String> accounts = new HashMap<>();
	public final Map<String, Set<String>> scopes = new ConcurrentHashMap<>();
	/** The moderators' ids of each channel id. */
	public final Map<String, Set<String>> moderators = new HashMap<>();

	/** The channels with Shield Mode on, and with unique chat on. */
	public final Set<String> shieldMode = ConcurrentHashMap.newKeySet();
	public final Set<String> uniqueChat = ConcurrentHashMap.newKeySet();
	/** Shout-outs sent, as "from id>to id". */
	public final List<String> shoutOuts = new CopyOnWriteArrayList<>();
	/** Pending raids: the raided channel's id by the raiding channel's id. */
	public final Map<String, String> raids = new ConcurrentHashMap<>();
	/** Timeouts in seconds, by "channel id/user id". */
	public final Map<String, Integer> timeouts = new ConcurrentHashMap<>();

	private static final Map<Integer, String> ERRORS = Map.of(400, "Bad Request", 401, "Unauthorized", 403, "Forbidden", 404, "Not Found", 409, "Conflict");

	/** An error answer in Helix's shape. */
	static class HelixError extends RuntimeException {
		final int status;

		HelixError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public static void main(String[] args) throws IOException {
		start(args);
	}

	public static TwitchHelixStandIn start(String... args) throws IOException {
		TwitchHelixStandIn twitch = new TwitchHelixStandIn();
		int port = 0;
		for (String arg : args) {
			String[] setting = arg.split("=", 2);
			switch (setting[0]) {
				case "port" -> port = Integer.parseInt(setting[1]);
				case "users" -> {
					for (String login : setting[1].split(","))
						twitch.users.put(String.valueOf(1001 + twitch.users.size()), login);
				}
				case "moderator" -> {
					String[] logins = setting[1].split(":");
					twitch.moderators.computeIfAbsent(twitch.idOf(logins[1]), id -> new HashSet<>()).add(twitch.idOf(logins[0]));
				}
				case "token" -> {
					String[] token = setting[1].split(":", 3);
					twitch.accounts.put(token[0], twitch.idOf(token[1]));
					twitch.scopes.put(token[0], ConcurrentHashMap.newKeySet());
					if (token.length > 2)
						twitch.scopes.get(token[0]).addAll(List.of(token[2].split(",")));
				}
				default -> throw new IllegalArgumentException("Unknown setting: " + arg);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/helix/", twitch::handle);
		server.start();
		System.out.println("Twitch stand-in: http://localhost:" + server.getAddress().getPort() + "/helix, users " + twitch.users);
		return twitch;
	}

	public String idOf(String login) {
		for (Map.Entry<String, String> user : users.entrySet())
			if (user.getValue().equals(login))
				return user.getKey();
		throw new IllegalArgumentException("Unknown user: " + login);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status;
		String body;
		try {
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery != null)
				for (String pair : rawQuery.split("&")) {
					String[] nameValue = pair.split("=", 2);
					query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
				}
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			// Only the bearer token is checked and the Client-Id header is never read, whereas
			// Helix rejects a request whose Client-Id does not match the token.
			String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
			if (!accounts.containsKey(token))
				throw new HelixError(401, "Invalid OAuth token");
			String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			body = answer(request, query, token, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			status = body == null ? 204 : 200;
		} catch (HelixError e) {
			status = e.status;
			body = "{\"error\":\"" + ERRORS.get(e.status) + "\",\"status\":" + e.status + ",\"message\":\"" + e.getMessage() + "\"}";
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The body of a 200 answer, or null for 204. */
	private String answer(String request, Map<String, String> query, String token, String body) {
		String me = accounts.get(token);
		switch (request) {
			case "GET /helix/users": {
				StringBuilder data = new StringBuilder();
				for (Map.Entry<String, String> user : users.entrySet())
					if (query.containsKey("login") ? user.getValue().equals(query.get("login")) : user.getKey().equals(me))
						data.append(data.length() == 0 ? "" : ",").append("{\"id\":\"" + user.getKey() + "\",\"login\":\"" + user.getValue() + "\"}");
				return "{\"data\":[" + data + "]}";
			}
			case "PUT /helix/moderation/shield_mode":
				return switchMode(shieldMode, "Shield mode", "is_active", moderatedChannel(query, token, me, "moderator:manage:shield_mode"), body);
			case "POST /helix/chat/shoutouts": {
				need(token, "moderator:manage:shoutouts");
				String from = own(query, "from_broadcaster_id", me);
				String to = user(query, "to_broadcaster_id");
				own(query, "moderator_id", me);
				if (to.equals(from))
					throw new HelixError(400, "The broadcaster may not give itself a Shoutout");
				// Shout-outs are recorded without Helix's checks that the channel is live and its
				// cooldowns, so repeated shout-outs succeed here.
				shoutOuts.add(from + ">" + to);
				System.out.println("Shout-out from " + users.get(from) + " to " + users.get(to));
				return null;
			}
			case "POST /helix/raids": {
				need(token, "channel:manage:raids");
				String from = own(query, "from_broadcaster_id", me);
				String to = required(query, "to_broadcaster_id");
				if (!users.containsKey(to))
					throw new HelixError(404, "The channel to raid was not found");
				if (to.equals(from))
					throw new HelixError(400, "The broadcaster may not raid itself");
				if (raids.putIfAbsent(from, to) != null)
					throw new HelixError(409, "The broadcaster is already raiding another channel");
				System.out.println("Raid started from " + users.get(from) + " to " + users.get(to));
				return "{\"data\":[{\"is_mature\":false}]}";
			}
			case "DELETE /helix/raids": {
				need(token, "channel:manage:raids");
				String from = own(query, "broadcaster_id", me);
				if (raids.remove(from) == null)
					throw new HelixError(404, "The broadcaster has no pending raid");
				System.out.println("Raid cancelled by " + users.get(from));
				return null;
			}
			case "PATCH /helix/chat/settings":
				return switchMode(uniqueChat, "Unique chat", "unique_chat_mode", moderatedChannel(query, token, me, "moderator:manage:chat_settings"), body);
			case "POST /helix/moderation/bans": {
				String channel = moderatedChannel(query, token, me, "moderator:manage:banned_users");
				String user = field(body, "user_id", "\"[^\"]*\"").replace("\"", "");
				if (!users.containsKey(user))
					throw new HelixError(400, "The user in user_id was not found");
				if (user.equals(me))
					throw new HelixError(400, "The user may not time out themselves");
				// Any run of digits is taken as the duration, where Helix allows only 1 to
				// 1,209,600 seconds; the answer also leaves out the fields that Helix returns
				// besides user_id.
				int seconds = Integer.parseInt(field(body, "duration", "\\d+"));
				timeouts.put(channel + "/" + user, seconds);
				System.out.println(users.get(user) + " timed out in the channel of " + users.get(channel) + " for " + seconds + " seconds");
				return "{\"data\":[{\"user_id\":\"" + user + "\"}]}";
			}
			case "DELETE /helix/moderation/bans": {
				String channel = moderatedChannel(query, token, me, "moderator:manage:banned_users");
				String user = user(query, "user_id");
				if (timeouts.remove(channel + "/" + user) == null)
					throw new HelixError(400, "The user in user_id is not timed out");
				System.out.println(users.get(user) + " let go in the channel of " + users.get(channel));
				return null;
			}
			default:
				throw new HelixError(404, "No such endpoint");
		}
	}

	/** Turns the mode on or off in the channel, as the body's field says. */
	private String switchMode(Set<String> channelsOn, String mode, String field, String channel, String body) {
		boolean on = Boolean.parseBoolean(field(body, field, "true|false"));
		if (on ? channelsOn.add(channel) : channelsOn.remove(channel))
			System.out.println(mode + " " + (on ? "on" : "off") + " in the channel of " + users.get(channel));
		return "{\"data\":[{\"" + field + "\":" + on + "}]}";
	}

	private void need(String token, String scope) {
		if (!scopes.get(token).contains(scope))
			throw new HelixError(401, "Missing scope: " + scope);
	}

	private static String required(Map<String, String> query, String name) {
		String value = query.get(name);
		if (value == null || value.isEmpty())
			throw new HelixError(400, "Missing required parameter " + name);
		return value;
	}

	private String user(Map<String, String> query, String name) {
		String id = required(query, name);
		if (!users.containsKey(id))
			throw new HelixError(400, "The ID in " + name + " was not found");
		return id;
	}

	private String own(Map<String, String> query, String name, String me) {
		if (!user(query, name).equals(me))
			throw new HelixError(401, "The ID in " + name + " must match the user ID in the OAuth token");
		return me;
	}

	/** The broadcaster_id of a request that the token's account must moderate, with the scope it needs. */
	private String moderatedChannel(Map<String, String> query, String token, String me, String scope) {
		need(token, scope);
		String channel = user(query, "broadcaster_id");
		own(query, "moderator_id", me);
		if (!channel.equals(me) && !moderators.getOrDefault(channel, Set.of()).contains(me))
			throw new HelixError(403, "The user in moderator_id is not one of the broadcaster's moderators");
		return channel;
	}

	/** The value of a field of the JSON body, which must match the pattern. */
	private static String field(String body, String name, String pattern) {
		Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(" + pattern + ")").matcher(body);
		if (!matcher.find())
			throw new HelixError(400, "Missing required field " + name);
		return matcher.group(1);
	}
}
