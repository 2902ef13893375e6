/*
 * Sends a shout-out to another channel through TwitchApi and logs any failure. The constructor
 * seeds the target text and a kind flag (0 login name, 1 ID). doAction substitutes states into the
 * text, resolves a login name to an ID when needed, calls the API, and reads a non-blank result as
 * a JSON error with a status and message. getActionLayout builds a label, a kind list and a text
 * field once, and each writes its changes straight back into the data entries.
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

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchShoutOutAction extends BaseAction {

	public static String TYPE = "KEY_TWITCH_SHOUTOUT_ACTION";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	
    static {
    	IS_ALLOWED_IN.add(0);
    	IS_ALLOWED_IN.add(1);
    	IS_ALLOWED_IN.add(5);
    	IS_ALLOWED_IN.add(4);
    }
    
    private static final String KEY_BROADCASTER_ID= "kI";
    private static final String KEY_TYPE = "kT";
    
	public TwitchShoutOutAction() {
		
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Shout Out");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_shoutout"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		addData(KEY_BROADCASTER_ID, "");
		// New actions expect a login name.
		addData(KEY_TYPE, 0);
	}
	
	@Override
	public void doAction(final LocalStates localStateValues) {
		
		String broadcaster_id = StateStore.formatWithStateReplacement((String)getData(KEY_BROADCASTER_ID), localStateValues);
		int whoType = (int)getData(KEY_TYPE);
		
		// Any kind other than 0 treats the text as an ID and sends it as is.
		if (whoType == 0) {
			broadcaster_id = TwitchApi.getUserIdByLoginName(broadcaster_id.toLowerCase());
		} 
		
		// A blank string means the call succeeded; anything else is parsed as an error body.
		String strError = TwitchApi.doShoutOut(broadcaster_id);
		
		if (!strError.isBlank()) {
			try {
				JSONObject msg = new JSONObject(strError);
				
				// A missing status defaults to 200 and matches no case, so nothing is logged for
				// it.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message", "");
				
				switch (status) {
					case 400:  Logger.get().logError("Twitch", "Sending Shout Out failed. Bad Request: " + message);break;
					case 429:  Logger.get().logError("Twitch", "Sending Shout Out failed. Too Many requests! : " + message);break;
					case 403:  Logger.get().logError("Twitch", "Sending Shout Out failed. You are not allowed: " + message);break;
					case 401:  
						// A 401 naming the shoutouts scope raises the missing-scope notification
						// instead of logging. A body without a message field throws here and is
						// logged by the catch.
						if (msg.getString("message").contains("moderator:manage:shoutouts"))
							TwitchApi.createTwitchAuthMissingScopeNotification();
						else 
							Logger.get().logError("Twitch", "Sending Shout Out failed. " + message);
						break;	
				}
			} catch (Exception e) {
				Logger.get().logError("Twitch", "Sending Shout Out failed. Something went wrong: " + e.getMessage());
			}
		}
	}
	
	@Override
	public Pane getActionLayout(int secondColumnWidth, int firstColumnWidth, int secondLayoutXposition, int separatorWidth, int visibleControlHeight) {
		// Built once and cached, so repeated calls return the same controls.
		if (container != null)
			return container;
		
		container = new InlineActionContainer(this);

		container.addLabel(1, Messages.getString("TwitchShoutOutAction.prefix_broadcaster_id"));
		
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("TwitchShoutOutAction.option.loginname")));
		options.add(new IntStringPair(1, Messages.getString("TwitchShoutOutAction.option.id")));
		
		container.addList(2, IntStringPair.class, IntStringPair.getPairById((int)getData(KEY_TYPE), options), options, newvalue -> {
			updateData(KEY_TYPE, newvalue.getKey());
		});
		
		container.addText(3, (String)getData(KEY_BROADCASTER_ID), newValue -> {
			updateData(KEY_BROADCASTER_ID, newValue);
		});
		
		return container;
	}

}
