package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.integrations.twitch.actions.TwitchSetShieldModeAction;
import app.integrations.twitch.actions.TwitchShoutOutAction;
import app.integrations.twitch.actions.TwitchStartStopRaidAction;
import app.integrations.twitch.actions.TwitchTimeOutAction;
import app.integrations.twitch.actions.TwitchUniqueChatAction;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.TwitchHelixStandIn;

/**
 * The five actions as the main window joins them: settings chosen in their layouts, then run
 * against the Twitch stand-in, which the surefire settings point TwitchApi at.
 */
class TwitchActionsTest {

	private static final String TOKEN = System.getenv("TWITCH_ACCESS_TOKEN");
	private static final List<String> SCOPES = List.of("moderator:manage:shield_mode", "moderator:manage:shoutouts", "channel:manage:raids",
			"moderator:manage:chat_settings", "moderator:manage:banned_users");
	private static TwitchHelixStandIn twitch;
	private static String alice, bob, carol;

	@BeforeAll
	static void start() throws Exception {
		twitch = TwitchHelixStandIn.start("port=" + URI.create(System.getenv("TWITCH_API_URL")).getPort(), "users=alice,bob,carol",
				"token=" + TOKEN + ":alice:" + String.join(",", SCOPES));
		alice = twitch.idOf("alice");
		bob = twitch.idOf("bob");
		carol = twitch.idOf("carol");
		// Starts the JavaFX toolkit so that Platform.runLater works; it may only be started once
		// per JVM.
		Platform.startup(() -> {});
	}

	@BeforeEach
	void allScopes() {
		// Re-adds any scope that aMissingScopeRaisesTheNotification removed; scopes that are
		// already there are ignored by the set.
		twitch.scopes.get(TOKEN).addAll(SCOPES);
	}

	/** Runs the code on the JavaFX thread, after all that is queued there, and waits for it. */
	private static <T> T fx(Callable<T> code) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		// runLater runs tasks in the order they were queued, so this task runs only after the
		// tasks queued before it.
		Platform.runLater(() -> {
			try {
				result.complete(code.call());
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		});
		// Waits at most 10 seconds; an exception thrown by the code comes back wrapped in an
		// ExecutionException.
		return result.get(10, TimeUnit.SECONDS);
	}

	private static Pane layout(BaseAction action) throws Exception {
		return fx(() -> action.getActionLayout(0, 0, 0, 0, 0));
	}

	@SuppressWarnings("unchecked")
	private static ComboBox<IntStringPair> list(Pane layout, int index) {
		// Copies the lists that lookupAll finds by the combo-box style class, so that they can be
		// picked by index.
		return (ComboBox<IntStringPair>) new ArrayList<>(layout.lookupAll(".combo-box")).get(index);
	}

	/** Picks the option with that key in the layout's list, as the user does. */
	private static void choose(Pane layout, int index, int key) throws Exception {
		ComboBox<IntStringPair> list = list(layout, index);
		fx(() -> {
			// getPairById gives null for a key the list lacks, which leaves the list with no
			// selection.
			list.setValue(IntStringPair.getPairById(key, list.getItems()));
			return null;
		});
	}

	private static void type(Pane layout, String text) throws Exception {
		fx(() -> {
			((TextField) layout.lookup(".text-field")).setText(text);
			return null;
		});
	}

	private static boolean shown(Node node) {
		// Both checks are needed because a node that is hidden but still managed keeps its space
		// in the line.
		return node.isVisible() && node.isManaged();
	}

	@Test
	void shieldModeForMyselfThenForALoginName() throws Exception {
		TwitchSetShieldModeAction action = new TwitchSetShieldModeAction();
		Pane layout = layout(action);
		// With the default settings the action works on the token's own channel, so Shield Mode
		// turns on for alice.
		action.doAction(new LocalStates());
		assertTrue(twitch.shieldMode.contains(alice));

		choose(layout, 0, 1); // disable
		choose(layout, 1, 0); // by login name
		type(layout, "Alice");
		action.doAction(new LocalStates());
		assertFalse(twitch.shieldMode.contains(alice));
	}

	@Test
	void shoutOutToALoginName() throws Exception {
		TwitchShoutOutAction action = new TwitchShoutOutAction();
		type(layout(action), "bob");
		action.doAction(new LocalStates());
		assertTrue(twitch.shoutOuts.contains(alice + ">" + bob));
	}

	@Test
	void raidStartedThenCancelled() throws Exception {
		TwitchStartStopRaidAction action = new TwitchStartStopRaidAction();
		Pane layout = layout(action);
		type(layout, "bob");
		action.doAction(new LocalStates());
		assertEquals(bob, twitch.raids.get(alice));

		choose(layout, 0, 1); // cancel
		action.doAction(new LocalStates());
		assertFalse(twitch.raids.containsKey(alice));
	}

	@Test
	void uniqueChatSwitchedOn() throws Exception {
		TwitchUniqueChatAction action = new TwitchUniqueChatAction();
		layout(action);
		action.doAction(new LocalStates());
		assertTrue(twitch.uniqueChat.contains(alice));
	}

	@Test
	void userTimedOutThenLetGo() throws Exception {
		TwitchTimeOutAction action = new TwitchTimeOutAction();
		Pane layout = layout(action);
		type(layout, "carol");
		choose(layout, 2, 30);
		action.doAction(new LocalStates());
		assertEquals(30, twitch.timeouts.get(alice + "/" + carol));

		choose(layout, 0, 1); // cancel
		action.doAction(new LocalStates());
		assertFalse(twitch.timeouts.containsKey(alice + "/" + carol));
	}

	@Test
	void aMissingScopeRaisesTheNotification() throws Exception {
		// Map.of gives no fixed order, but each action gets exactly its own scope removed and put
		// back.
		Map<String, BaseAction> actionByScope = Map.of(SCOPES.get(0), new TwitchSetShieldModeAction(), SCOPES.get(1), new TwitchShoutOutAction(),
				SCOPES.get(2), new TwitchStartStopRaidAction(), SCOPES.get(3), new TwitchUniqueChatAction(), SCOPES.get(4), new TwitchTimeOutAction());
		for (Map.Entry<String, BaseAction> entry : actionByScope.entrySet()) {
			twitch.scopes.get(TOKEN).remove(entry.getKey());
			int before = fx(Main.NOTIFICATIONS::size);
			entry.getValue().doAction(new LocalStates());
			// doAction's runLater was queued before fx's task, so the count includes it; exactly
			// one notification must be added per missing scope.
			assertEquals(before + 1, fx(Main.NOTIFICATIONS::size), entry.getKey());
			twitch.scopes.get(TOKEN).add(entry.getKey());
		}
	}

	@Test
	void anUnknownOrEmptyLoginNameIsLoggedAsAFailedRequest() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Logger writes to System.out as it is at the time of the call, so the log lines go into
		// this buffer.
		System.setOut(new PrintStream(log, true));
		try {
			new TwitchShoutOutAction().doAction(new LocalStates()); // empty
			TwitchTimeOutAction timeOut = new TwitchTimeOutAction();
			type(layout(timeOut), "nobody");
			timeOut.doAction(new LocalStates());
		} finally {
			System.setOut(console);
		}
		assertTrue(log.toString().contains("ERROR [Twitch] Sending Shout Out failed. Bad Request: Missing required parameter to_broadcaster_id"), log.toString());
		assertTrue(log.toString().contains("ERROR [Twitch] Timeout user failed. Bad Request: The user in user_id was not found"), log.toString());
	}

	@Test
	void aStatePlaceholderIsReplacedBeforeTheLookup() throws Exception {
		TwitchShoutOutAction action = new TwitchShoutOutAction();
		// The placeholder must be replaced from the states before the login lookup, or the
		// shout-out would not reach carol.
		type(layout(action), "${value:guest}");
		LocalStates states = new LocalStates();
		states.put("guest", "carol");
		action.doAction(states);
		assertTrue(twitch.shoutOuts.contains(alice + ">" + carol));
	}

	@Test
	void choicesHideTheFieldsTheyMakeNeedless() throws Exception {
		Pane shield = layout(new TwitchSetShieldModeAction());
		// The field's parent is its TextFieldWithTag box, which is what gets hidden.
		Node idField = shield.lookup(".text-field").getParent();
		assertFalse(shown(idField)); // myself
		choose(shield, 1, 0);
		assertTrue(shown(idField));

		Pane raid = layout(new TwitchStartStopRaidAction());
		choose(raid, 0, 1); // cancel
		// An empty task waits until the layout change, queued earlier on the JavaFX thread, has
		// run.
		fx(() -> null); // the raid's layout changes later on the JavaFX thread
		assertFalse(shown(list(raid, 1)) || shown(raid.lookup(".text-field").getParent()));
		choose(raid, 0, 0);
		fx(() -> null);
		assertTrue(shown(list(raid, 1)) && shown(raid.lookup(".text-field").getParent()));

		Pane timeOut = layout(new TwitchTimeOutAction());
		// The arrow is found by its exact text " -> ".
		Node arrow = timeOut.lookupAll(".label").stream().filter(label -> ((Label) label).getText().equals(" -> ")).findFirst().orElseThrow();
		choose(timeOut, 0, 1); // cancel
		assertFalse(shown(list(timeOut, 2)) || shown(arrow));
		choose(timeOut, 0, 0);
		assertTrue(shown(list(timeOut, 2)) && shown(arrow));
	}
}
