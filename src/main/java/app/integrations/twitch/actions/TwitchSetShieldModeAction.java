/*
 * Builds an action that turns a channel's shield mode on or off through TwitchApi and logs any
 * failure. The constructor seeds three data entries: the target text, how to read it, and the
 * on/off choice. doAction reads them back, resolves the target to a user ID, calls the API and
 * decodes any JSON error string by HTTP status. getActionLayout builds the editing controls once,
 * writes each change straight into the same entries, and hides the text field when the target is
 * the signed-in account.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchSetShieldModeAction extends BaseAction {

	public static String TYPE = "TWITCH_SET_SHIELD_MODE_ACTION";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	
    static {
    	IS_ALLOWED_IN.add(0);
    	IS_ALLOWED_IN.add(1);
    	IS_ALLOWED_IN.add(5);
    	IS_ALLOWED_IN.add(4);
    }
    
    /**
     * Keys for the target text, the target kind (0 login name, 1 ID, 2 own account) and the switch
     * value (0 enable, 1 disable).
     */
    private static final String KEY_BROADCASTER_ID= "kI";
    private static final String KEY_TYPE = "kT";
    private static final String KEY_SWITCH = "kS";
    
	public TwitchSetShieldModeAction() {
		
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Shield Mode");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_shield_mode"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		addData(KEY_BROADCASTER_ID, ""); 
		// Defaults to kind 2, so a new action targets the signed-in account and ignores the empty
		// text.
		addData(KEY_TYPE, 2);
		addData(KEY_SWITCH, 0);
	}
	
	@Override
	public void doAction(final LocalStates localStateValues) {
		
		// State placeholders are replaced first, so the login name or ID can come from a state
		// value at run time.
		String broadcaster_id = StateStore.formatWithStateReplacement((String)getData(KEY_BROADCASTER_ID), localStateValues);
		int whoType = (int)getData(KEY_TYPE);
		int switchState = (int) getData(KEY_SWITCH);
		
		// A kind outside 0 to 2 matches no case, and the substituted text is sent unchanged as the
		// ID.
		switch (whoType) {
			// Login names are lowercased before lookup, so "SomeName" is looked up as "somename".
			case 0 -> broadcaster_id = TwitchApi.getUserIdByLoginName(broadcaster_id.toLowerCase());
			case 1 -> {
				// nothing to do, was ID passed in as expected
			}
			case 2 -> broadcaster_id = TwitchApi.getUserId();
		}
		
		// Switch value 0 (the "enable" option) becomes true and any other value false; a blank
		// return means success.
		String strError = TwitchApi.doSetShieldMode(switchState == 0, broadcaster_id);
		
		if (!strError.isBlank()) {
			try {
				JSONObject msg = new JSONObject(strError);
				
				// A missing status defaults to 200, which matches no case, so such an error body
				// is not logged.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message", "");
				
				switch (status) {
					case 400:  Logger.get().logError("Twitch", "Setting Shield Mode failed. Bad Request: " + message);break;
					case 429:  Logger.get().logError("Twitch", "Setting Shield Mode failed. Too Many requests! : " + message);break;
					case 403:  Logger.get().logError("Twitch", "Setting Shield Mode failed. You are not allowed: " + message);break;
					case 401:  
						// getString throws when the body has no message field, and the catch below
						// logs that as a generic failure.
						if (msg.getString("message").contains("moderator:manage:shield_mode")) {
							TwitchApi.createTwitchAuthMissingScopeNotification();
							Logger.get().logError("Twitch", "Setting Shield Mode failed. Account does not have proper scopes authenticated. See Notification in Touch Portals notification area for more information.");
						} else 
							Logger.get().logError("Twitch", "Setting Shield Mode failed. " + message);
						break;	
				}
			} catch (Exception e) {
				Logger.get().logError("Twitch", "Setting Shield Mode failed. Something went wrong: " + e.getMessage());
			}
		}
	}
	
	private HBox idField = null;
	@Override
	public Pane getActionLayout(int secondColumnWidth, int firstColumnWidth, int secondLayoutXposition, int separatorWidth, int visibleControlHeight) {
		// The container is built once and cached; later calls return the same pane with its
		// existing controls.
		if (container != null)
			return container;
		
		container = new InlineActionContainer(this);
		
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("General_enable")));
		options.add(new IntStringPair(1, Messages.getString("General_disable")));
		
		container.addList(1, IntStringPair.class, IntStringPair.getPairById((int)getData(KEY_SWITCH), options), options, newvalue -> {
			updateData(KEY_SWITCH, newvalue.getKey());
		});

		container.addLabel(2, Messages.getString("TwitchSetShieldModeAction.prefix_for_user"));
		
		ArrayList<IntStringPair> optionsForWho = new ArrayList<>();
		optionsForWho.add(new IntStringPair(0, Messages.getString("TwitchShoutOutAction.option.loginname")));
		optionsForWho.add(new IntStringPair(1, Messages.getString("TwitchShoutOutAction.option.id")));
		optionsForWho.add(new IntStringPair(2, Messages.getString("TwitchSetShieldModeAction.option.myself")));
		
		container.addList(2, IntStringPair.class, IntStringPair.getPairById((int)getData(KEY_TYPE), optionsForWho), optionsForWho, newvalue -> {
			updateData(KEY_TYPE, newvalue.getKey());
			handleVisibilityIdField();
		});

		// The box is kept so the target-kind listener can show or hide it.
		idField = container.addText(2, (String)getData(KEY_BROADCASTER_ID), newValue -> {
			updateData(KEY_BROADCASTER_ID, newValue);
		});

		// Sets the initial visibility from the stored kind, because the listener only fires on
		// later changes.
		handleVisibilityIdField();
		
		container.addLabel(3, "");
		
		return container;
	}

	private void handleVisibilityIdField() {
		if (idField != null) {
			if ((int)getData(KEY_TYPE) == 2) { // myself
				idField.setVisible(false);
				// setManaged(false) also takes the field out of layout, so it leaves no empty gap.
				idField.setManaged(false);
			} else {
				idField.setVisible(true);
				idField.setManaged(true);
			}
		}
	}
	
}
