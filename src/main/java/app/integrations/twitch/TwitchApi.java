/*
 * Sends Helix requests for the Twitch actions and reduces each answer to one string, "" on success
 * and otherwise error text for the caller to report. Every request reads the base URL, client id
 * and token from the environment. Each action method first asks GET /users for the token's own
 * account id, then builds a query of URL-encoded ids and, for the PUT, the PATCH and the timeout
 * POST, a JSON body. Lookups by login use the same GET /users call and give "" when no user
 * matches.
 */
package app.integrations.twitch;

import app.Main;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls Twitch's Helix API. The settings come from the environment: TWITCH_API_URL (the Helix
 * base), TWITCH_CLIENT_ID and TWITCH_ACCESS_TOKEN (a user access token). "Me" is the token's own
 * account.
 */
public class TwitchApi {

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private static String setting(String name, String defaultValue) {
		String value = System.getenv(name);
		// A variable that is unset or holds only whitespace counts as missing.
		return value == null || value.isBlank() ? defaultValue : value;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static HttpResponse<String> send(String method, String pathAndQuery, JSONObject body) throws Exception {
		// The path is appended to the base unchanged, so pathAndQuery must start with "/" and
		// carry values that are already encoded; a malformed base makes URI.create throw, which
		// both callers catch.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(setting("TWITCH_API_URL", "https://api.twitch.tv/helix") + pathAndQuery))
				.header("Client-Id", setting("TWITCH_CLIENT_ID", ""))
				.header("Authorization", "Bearer " + setting("TWITCH_ACCESS_TOKEN", ""));
		// A request without JSON still gets an explicit empty body; only a JSON body adds the
		// Content-Type header.
		if (body == null)
			request.method(method, HttpRequest.BodyPublishers.noBody());
		else
			request.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body.toString()));
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * "" when Twitch answers 2xx, else Twitch's error body, or the failure's text when Twitch
	 * can't be reached.
	 */
	private static String call(String method, String pathAndQuery, JSONObject body) {
		try {
			HttpResponse<String> response = send(method, pathAndQuery, body);
			// Integer division keeps the hundreds digit, so 204 gives 2 and counts as success,
			// while 401 gives 4 and returns Twitch's error body.
			return response.statusCode() / 100 == 2 ? "" : response.body();
		} catch (Exception e) {
			return e.toString();
		}
	}

	/**
	 * The id of the first user that GET /users answers, or "" when there is none or the request fails.
	 */
	private static String firstUserId(String query) {
		try {
			HttpResponse<String> response = send("GET", "/users" + query, null);
			JSONArray users = new JSONObject(response.body()).optJSONArray("data");
			// optJSONArray gives null when the answer has no data array, as in an error body, so a
			// 401 also yields "" just like no match; a body that is not JSON throws and gives ""
			// as well.
			return users == null || users.isEmpty() ? "" : users.getJSONObject(0).getString("id");
		} catch (Exception e) {
			return "";
		}
	}

	public static String getUserId() {
		// Without a login parameter, the request asks for the token's own account.
		return firstUserId("");
	}

	public static String getUserIdByLoginName(String login) {
		// The login is encoded, so a space or an & in it cannot break the query.
		return firstUserId("?login=" + encode(login));
	}

	public static String doSetShieldMode(boolean active, String broadcasterId) {
		// Each action calls getUserId again, so every run costs one GET /users request before its
		// own request; the token's account acts as moderator of the given channel.
		return call("PUT", "/moderation/shield_mode?broadcaster_id=" + encode(broadcasterId) + "&moderator_id=" + encode(getUserId()),
				new JSONObject().put("is_active", active));
	}

	public static String doShoutOut(String toId) {
		String me = encode(getUserId());
		// The same own id is both sender and moderator, so shout-outs only ever come from the
		// token's own channel.
		return call("POST", "/chat/shoutouts?from_broadcaster_id=" + me + "&to_broadcaster_id=" + encode(toId) + "&moderator_id=" + me, null);
	}

	public static String doStartStopRaid(String toId, boolean start) {
		String me = encode(getUserId());
		if (start)
			return call("POST", "/raids?from_broadcaster_id=" + me + "&to_broadcaster_id=" + encode(toId), null);
		// Cancelling ignores toId and names only the token's own channel.
		return call("DELETE", "/raids?broadcaster_id=" + me, null);
	}

	public static String setUniqueChat(boolean on) {
		String me = encode(getUserId());
		return call("PATCH", "/chat/settings?broadcaster_id=" + me + "&moderator_id=" + me, new JSONObject().put("unique_chat_mode", on));
	}

	public static String doTimeoutUser(String userId, boolean start, int seconds) {
		String me = encode(getUserId());
		String bans = "/moderation/bans?broadcaster_id=" + me + "&moderator_id=" + me;
		if (start)
			return call("POST", bans, new JSONObject().put("data", new JSONObject().put("user_id", userId).put("duration", seconds)));
		return call("DELETE", bans + "&user_id=" + encode(userId), null);
	}

	/**
	 * Tells the user, in the notification area, that the Twitch account lacks a permission.
	 */
	public static void createTwitchAuthMissingScopeNotification() {
		// The change is queued with runLater because the list is only changed on the JavaFX
		// thread, and actions call this from their worker threads.
		Platform.runLater(() -> Main.NOTIFICATIONS.add(
				"Twitch: the connected account lacks a permission that this action needs. Connect the Twitch account again and allow all permissions."));
	}
}
