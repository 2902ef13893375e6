/*
 * Starts a raid on a target channel or cancels a pending one through TwitchApi, and logs failures
 * by HTTP status. The constructor seeds the target text, the target kind (0 login name, 1 ID) and
 * the action choice (0 start, 1 cancel). doAction resolves the target, calls the API with a start
 * flag, and decodes any non-blank result as a JSON error. getActionLayout builds the controls
 * once, and choosing cancel hides the target list and text field. The static option lists are
 * shared by every instance.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.views.TextFieldWithTag;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchStartStopRaidAction extends BaseAction {

	public static String TYPE = "KEY_TWITCH_RAID_UNRAID_ACTION";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	
    static {
    	IS_ALLOWED_IN.add(0);
    	IS_ALLOWED_IN.add(1);
    	IS_ALLOWED_IN.add(5);
    	IS_ALLOWED_IN.add(4);
    }
    
    private static final String KEY_USER = "k1";
    private static final String KEY_USER_OPTION = "k3";
    private static final String KEY_ACTION_OPTION = "k2";
    
	public TwitchStartStopRaidAction() {
		
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Start/Stop Raid");
		
		setInfo("kMN", Messages.getString("Twitch.MenuItem_start_stop_raid"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		addData(KEY_USER_OPTION, 0);
		addData(KEY_USER, "");
		addData(KEY_ACTION_OPTION, 0);
	}
	
	@Override
	public void doAction(final LocalStates localStateValues) {
		
		// State placeholders are substituted first. With kind 0 the result is lowercased and
		// looked up, so "StreamerName" resolves via "streamername".
		String id = StateStore.formatWithStateReplacement((String)getData(KEY_USER), localStateValues);
		int typeOfUser = (int)getData(KEY_USER_OPTION);
		int typeOfAction = (int)getData(KEY_ACTION_OPTION);
		
		if (typeOfUser == 0) {
			id = TwitchApi.getUserIdByLoginName(id.toLowerCase());
		} 
		
		// Action option 0 passes true (start) and 1 passes false; the ID is passed even when
		// cancelling.
		String strError = TwitchApi.doStartStopRaid(id, typeOfAction == 0);
		
		if (!strError.isBlank()) {
			try {
				JSONObject msg = new JSONObject(strError);
				
				// Without a status field the default 200 matches no case, and the error goes
				// unlogged.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message", "");
				
				switch (status) {
					case 404: Logger.get().logError("Twitch", "Raid/Unraid user failed. Channel not found or no pending raids.");break;
					case 409: Logger.get().logError("Twitch", "Raid/Unraid user failed. Conflicting actions, probably already a raid in progress.");break;
					case 400:  Logger.get().logError("Twitch", "Raid/Unraid user failed. Bad Request: " + message);break;
					case 429:  Logger.get().logError("Twitch", "Raid/Unraid user failed. Too Many requests! : " + message);break;
					case 401:  
						// If a 401 body lacks a message field, getString throws and the catch logs
						// a generic failure.
						if (msg.getString("message").contains("channel:manage:raids"))
							TwitchApi.createTwitchAuthMissingScopeNotification();
						else 
							Logger.get().logError("Twitch", "Raid/Unraid user failed. " + message);
						break;	
				}
			} catch (Exception e) {
				Logger.get().logError("Twitch", "Raid/Unraid user failed. Something went wrong: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Static, so these lists and their message strings are built once when the class loads and
	 * reused by every layout.
	 */
	private static ArrayList<IntStringPair> options = new ArrayList<>();
	private static ArrayList<IntStringPair> optionsAction = new ArrayList<>();
	
	static {
		options.add(new IntStringPair(0, Messages.getString("Twitch.option.loginname")));
		options.add(new IntStringPair(1, Messages.getString("Twitch.option.id")));
		
		optionsAction.add(new IntStringPair(0, Messages.getString("Twitch.option.start_raid")));
		optionsAction.add(new IntStringPair(1, Messages.getString("Twitch.option.cancel_raid")));
	}
	
	private ComboBox<IntStringPair> userBox = null;
	private TextFieldWithTag userNameField = null;
	
	@Override
	public Pane getActionLayout(int secondColumnWidth, int firstColumnWidth, int secondLayoutXposition, int separatorWidth, int visibleControlHeight) {
		if (container != null)
			return container;
		
		container = new InlineActionContainer(this);
		
		container.addList(1, IntStringPair.class, IntStringPair.getPairById((int)getData(KEY_ACTION_OPTION), optionsAction), optionsAction, newvalue -> {
			updateData(KEY_ACTION_OPTION, newvalue.getKey());
			setVisualsForOption(newvalue.getKey());
		});
		
		// Kept in fields so setVisualsForOption can toggle them; both are assigned before that
		// method's deferred task is queued.
		userBox = container.addList(2, IntStringPair.class, IntStringPair.getPairById((int)getData(KEY_USER_OPTION), options), options, newvalue -> {
			updateData(KEY_USER_OPTION, newvalue.getKey());
		});
		
		userNameField = container.addText(2, (String)getData(KEY_USER), newValue -> {
			updateData(KEY_USER, newValue);
		});
		
		// Applies the stored choice at build time, because the action list's listener only reacts
		// to later changes.
		setVisualsForOption((int)getData(KEY_ACTION_OPTION));
		
		container.addLabel(3, "", true);
		
		return container;
	}

	private void setVisualsForOption(int option) {
		// The visibility change is queued to run later on the JavaFX application thread rather
		// than applied at once.
		Platform.runLater(() -> {
			if (option == 0) {
				userBox.setVisible(true);
				userBox.setManaged(true);
				userNameField.setVisible(true);
				userNameField.setManaged(true);
			} else {
				userBox.setVisible(false);
				userBox.setManaged(false);
				userNameField.setVisible(false);
				userNameField.setManaged(false);
			}
		});
	}
}
