/*
 * Defines an action that switches Twitch unique chat on or off. The constructor stores one option,
 * where key 0 means on and key 1 means off. doAction turns key 0 into true for
 * TwitchApi.setUniqueChat and reads the JSON reply. An error status is logged, and a 401 naming
 * the chat settings scope raises a missing-scope notification. getActionLayout builds a label and
 * a list once and writes the selection back with updateData.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchUniqueChatAction extends BaseAction {
    public static String TYPE = "KEY_TWITCH_SET_UNIQUE_CHAT_ACTION";
    // define in which item type this action is allowed to be created
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    // add some constants of data keys which can be used in the layout
    private static final String KEY_ACTION_OPTION = "k2";

    // define global var for the combobox values
    private static ArrayList<IntStringPair> options = new ArrayList<>();

    static {
        // The order of the keys matters: doAction sends true only for key 0, so this "on" entry
        // must keep key 0.
        options.add(new IntStringPair(0, Messages.getString("General_on")));
        options.add(new IntStringPair(1, Messages.getString("General_off")));
    }

    public TwitchUniqueChatAction() {
        // set defaults
        setInfo("kActionType", TYPE);
        setInfo("kName", "Twitch Switch Unique Chat");
        setInfo("kMN", Messages.getString("Twitch.MenuItem_switch_unique_chat"));
        setInfo("kCI", 11); // action color
        setInfo("kColorIndex", 10);  // layout color
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        // add variables to the layout with their default values
        addData(KEY_ACTION_OPTION, 0);
    }

    @Override
    public void doAction(LocalStates localStates) {

        int typeOfAction = (int) getData(KEY_ACTION_OPTION);

        // Key 1 ("off") is sent as false.
        var setUniqueChatResponse = TwitchApi.setUniqueChat(typeOfAction == 0);
        // A blank reply is not parsed and nothing is logged.
        if(!setUniqueChatResponse.isBlank()) {
            try {

                JSONObject jRoot = new JSONObject(setUniqueChatResponse);

                // A reply without a status reads as 200, which no case matches, so nothing is
                // logged.
                int status = jRoot.optInt("status", 200);
                String message = jRoot.optString("message", "");
                switch (status) {
                    case 401: {
                        // getString throws when "message" is absent, and the catch below logs
                        // that.
                        if(jRoot.getString("message").contains("moderator:manage:chat_settings")) {
                            TwitchApi.createTwitchAuthMissingScopeNotification();
                        } else {
                            Logger.get().logError("Twitch", "Switching Unique chat failed. " + message );
                        }
                    }
                    break;
                    case 403: {
                        Logger.get().logError("Twitch", "Switching Unique chat failed. You are not allowed: " + message);
                    }
                    break;
                    case 400: {
                        Logger.get().logError("Twitch", "Switching Unique chat failed. Bad Request: " + message);
                    }
                    break;
                }

            } catch (Exception e) {
                // This catches reply text that is not valid JSON, as well as a missing message
                // under status 401.
                Logger.get().logError("Twitch", "Switching Unique chat failed. Something went wrong: " + e.getMessage());
            }
        }
    }

    @Override
    public Pane getActionLayout(int secondColumnWidth, int firstColumnWidth, int secondLayoutXposition, int separatorWidth, int visibleControlHeight) {
        // The container is built once and then reused, so later calls return the same controls.
        if (container != null) {
            return container;
        }
        container = new InlineActionContainer(this);

        container.addLabel(1, Messages.getString("TwitchUniqueChatAction.prefix"));

        // The list preselects the stored option, and each change writes the chosen key straight
        // back to the action data.
        container.addList(3, IntStringPair.class, IntStringPair.getPairById((Integer) getData(KEY_ACTION_OPTION), options), options, (newvalue) -> {
            updateData(KEY_ACTION_OPTION, newvalue.getKey());
        });
        return container;
    }
}
