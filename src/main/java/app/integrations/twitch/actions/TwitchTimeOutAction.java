/*
 * Defines an action that starts or cancels a Twitch timeout for one user. The constructor stores
 * four settings in the action's data: whether the user is given as a login name or an id, the user
 * text, start or cancel, and a duration in seconds. getActionLayout builds the editing controls
 * once and writes each change back with updateData. doAction reads the same keys, resolves a login
 * name to an id if needed, and calls TwitchApi.doTimeoutUser. It then reads the JSON reply and
 * either logs the failure or raises a missing-scope notification. handleVisibilityTimeField needs
 * the controls that getActionLayout stores, so it does nothing until the layout exists.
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

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchTimeOutAction extends BaseAction {
    public static String TYPE = "KEY_TWITCH_TIMEOUT_ACTION";
    // define in which item type this action is allowed to be created
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        // The set holds four item type ids; its order of insertion does not matter.
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    // add some constants of data keys which can be used in the layout
    private static final String KEY_USER = "k1";
    private static final String KEY_USER_OPTION = "k3";
    private static final String KEY_ACTION_OPTION = "k2";
    /**
     * Holds the timeout duration in seconds, which matches the keys of optionsTime so the stored
     * value can be found again in the list.
     */
    private static final String KEY_TIME_OPTION = "kTO";


    // define global var for the combobox values
    private static ArrayList<IntStringPair> options = new ArrayList<>();
    /**
     * These lists are static, so every instance shares them; they are filled once when the class
     * loads.
     */
    private static ArrayList<IntStringPair> optionsAction = new ArrayList<>();
    private static ArrayList<IntStringPair> optionsTime = new ArrayList<>();
    static {
        // fill the combobox values
        options.add(new IntStringPair(0, Messages.getString("Twitch.option.loginname")));
        // Key 0 makes doAction resolve the user text as a login name; key 1 passes the text
        // through unchanged as an id.
        options.add(new IntStringPair(1, Messages.getString("Twitch.option.id")));

        // Key 0 means start and key 1 means cancel. doAction treats only 0 as start, and
        // handleVisibilityTimeField hides the duration picker for 1.
        optionsAction.add(new IntStringPair(0, "Start Timeout"));
        optionsAction.add(new IntStringPair(1, "Cancel Timeout"));

        // Each key is the duration in seconds that doAction sends, for example 4 hours gives 4 *
        // 60 * 60 = 14400.
        optionsTime.add(new IntStringPair(1, "1 " + Messages.getString("Time.seconds")));
        optionsTime.add(new IntStringPair(2, "2 " + Messages.getString("Time.seconds")));
        optionsTime.add(new IntStringPair(3, "3 " + Messages.getString("Time.seconds")));
        optionsTime.add(new IntStringPair(4, "4 " + Messages.getString("Time.seconds")));
        optionsTime.add(new IntStringPair(5, "5 " + Messages.getString("Time.seconds")));
        optionsTime.add(new IntStringPair(6, "6 " + Messages.getString("Time.seconds")));
        optionsTime.add(new IntStringPair(7, "7 " + Messages.getString("Time.seconds")));
        optionsTime.add(new IntStringPair(8, "8 " + Messages.getString("Time.seconds")));
        optionsTime.add(new IntStringPair(9, "9 " + Messages.getString("Time.seconds")));
        optionsTime.add(new IntStringPair(10, "10 " + Messages.getString("Time.seconds")));
        optionsTime.add(new IntStringPair(30, "30 " + Messages.getString("Time.seconds")));
        optionsTime.add(new IntStringPair(60, "1 " + Messages.getString("Time.minutes")));
        optionsTime.add(new IntStringPair(120, "2 " + Messages.getString("Time.minutes")));
        optionsTime.add(new IntStringPair(180, "3 " + Messages.getString("Time.minutes")));
        optionsTime.add(new IntStringPair(240, "4 " + Messages.getString("Time.minutes")));
        optionsTime.add(new IntStringPair(300, "5 " + Messages.getString("Time.minutes")));
        optionsTime.add(new IntStringPair(600, "10 " + Messages.getString("Time.minutes")));
        optionsTime.add(new IntStringPair(900, "15 " + Messages.getString("Time.minutes")));
        optionsTime.add(new IntStringPair(1200, "20 " + Messages.getString("Time.minutes")));
        optionsTime.add(new IntStringPair(1500, "25 " + Messages.getString("Time.minutes")));
        optionsTime.add(new IntStringPair(1800, "30 " + Messages.getString("Time.minutes")));
        optionsTime.add(new IntStringPair(60 * 60, "1 hour"));
        optionsTime.add(new IntStringPair(2 * 60 * 60, "2 hours"));
        optionsTime.add(new IntStringPair(4 * 60 * 60, "4 hours"));
        optionsTime.add(new IntStringPair(8 * 60 * 60, "8 hours"));
        optionsTime.add(new IntStringPair(12 * 60 * 60, "12 hours"));
        optionsTime.add(new IntStringPair(24 * 60 * 60, "1 day"));
        optionsTime.add(new IntStringPair(2 * 24 * 60 * 60, "2 days"));
        optionsTime.add(new IntStringPair(3 * 24 * 60 * 60, "3 days"));
        optionsTime.add(new IntStringPair(4 * 24 * 60 * 60, "4 days"));
        optionsTime.add(new IntStringPair(5 * 24 * 60 * 60, "5 days"));
        optionsTime.add(new IntStringPair(6 * 24 * 60 * 60, "6 days"));
        optionsTime.add(new IntStringPair(7 * 24 * 60 * 60, "1 week"));
        // This is the largest entry, 2 * 7 * 24 * 60 * 60 = 1209600 seconds.
        optionsTime.add(new IntStringPair(2 * 7 * 24 * 60 * 60, "2 weeks"));
    }

    // references to fields in the container
    private Label arrowLabel = null;
    /**
     * Both this field and arrowLabel stay null until getActionLayout runs.
     */
    private ComboBox<IntStringPair> timeComboBox = null;

    public TwitchTimeOutAction() {
        // set defaults
        setInfo("kActionType", TYPE);
        setInfo("kName", "Twitch Time Out");
        setInfo("kMN", Messages.getString("Twitch.MenuItem_timeout_user"));
        setInfo("kCI", 11); // action color
        setInfo("kColorIndex", 10);  // layout color
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        // add variables to the layout with their default values
        addData(KEY_USER_OPTION, 0);
        addData(KEY_USER, "");
        addData(KEY_ACTION_OPTION, 0);
        // The default of 10 matches the "10 seconds" entry, so getPairById preselects it in a new
        // layout.
        addData(KEY_TIME_OPTION, 10);
    }

    @Override
    public void doAction(LocalStates localStates) {
        // State placeholders in the user text are replaced at run time, so the user can come from
        // a state value instead of fixed text.
        String userString = StateStore.formatWithStateReplacement((String) getData(KEY_USER), localStates);
        int userOption = (int) getData(KEY_USER_OPTION);
        // These casts assume the stored values are Integers, as addData and the list callbacks
        // write them.
        int typeOfAction = (int) getData(KEY_ACTION_OPTION);
        int timeOfAction = (int) getData(KEY_TIME_OPTION);

        String userId = userString;
        // For a login name the text is lower-cased and swapped for the id that the lookup returns;
        // for option 1 it is used as typed.
        if(userOption == 0){
            //userString is a login-name --> make it a id
            userId = TwitchApi.getUserIdByLoginName(userId.toLowerCase());
        }

        // Only key 0 is passed as true; the duration is passed even for cancel.
        var doTimeoutResponse = TwitchApi.doTimeoutUser(userId, typeOfAction == 0, timeOfAction);
        // A blank reply is not parsed and nothing is logged.
        if(!doTimeoutResponse.isBlank()) {
            try {

                JSONObject jRoot = new JSONObject(doTimeoutResponse);

                // A reply without a status reads as 200, which no case matches, so it counts as
                // success and nothing is logged.
                int status = jRoot.optInt("status", 200);
                String message = jRoot.optString("message", "");
                switch (status) {
                    case 401: {
                        // getString throws when "message" is absent, and the catch below logs
                        // that. A missing ban scope raises a notification instead of a log entry.
                        if(jRoot.getString("message").contains("moderator:manage:banned_users")) {
                            TwitchApi.createTwitchAuthMissingScopeNotification();
                        } else {
                            Logger.get().logError("Twitch", "Timeout user failed. " + message );
                        }
                        }
                        break;
                    case 403: {
                        Logger.get().logError("Twitch", "Timeout user failed. You are not allowed: " + message);
                    }
                    break;
                    case 409: {
                        Logger.get().logError("Twitch", "Timeout user failed. Conflicting actions, please try again later.");
                    }
                    break;
                    case 400: {
                        Logger.get().logError("Twitch", "Timeout user failed. Bad Request: " + message);
                    }
                    break;
                    case 429: {
                        Logger.get().logError("Twitch", "Timeout user failed. Too Many requests! : " + message);
                    }
                    break;
                }

            } catch (Exception e) {
                // This catches reply text that is not valid JSON, as well as a missing message
                // under status 401.
                Logger.get().logError("Twitch", "Timeout user failed. Something went wrong: " + e.getMessage());
            }
        }
    }

    @Override
    public Pane getActionLayout(int secondColumnWidth, int firstColumnWidth, int secondLayoutXposition, int separatorWidth, int visibleControlHeight) {
        // The layout is built only once and later calls reuse it, so the controls and their
        // callbacks belong to this instance.
        if (container != null) {
            return container;
        }
        container = new InlineActionContainer(this);

        // Changing the action must re-run handleVisibilityTimeField, so the duration row follows the
        // selection.
        container.addList(1, IntStringPair.class, IntStringPair.getPairById((Integer) getData(KEY_ACTION_OPTION), optionsAction), optionsAction, (newvalue) -> {
            updateData(KEY_ACTION_OPTION, newvalue.getKey());
            handleVisibilityTimeField();
        });

        // The choice between name and id, the user text field, the arrow and the duration list all
        // go in group 2.
        container.addList(2, IntStringPair.class, IntStringPair.getPairById((Integer) getData(KEY_USER_OPTION), options), options, (newvalue) -> updateData(KEY_USER_OPTION, newvalue.getKey()));
        container.addText(2, (String) getData(KEY_USER), (newValue) -> updateData(KEY_USER, newValue));


        // The label and the list are kept in fields so handleVisibilityTimeField can show or hide
        // them later.
        arrowLabel = container.addLabel(2, " -> ");
        timeComboBox = container.addList(2, IntStringPair.class, IntStringPair.getPairById((Integer) getData(KEY_TIME_OPTION), optionsTime), optionsTime, (newvalue) -> updateData(KEY_TIME_OPTION, newvalue.getKey()));
        container.addLabel(3, "", true);
        // Sets the starting visibility from the stored action option, because the list callback
        // only runs on later changes.
        handleVisibilityTimeField();
        return container;
    }

    private void handleVisibilityTimeField(){
        if (timeComboBox == null)
            return;

        // setManaged(false) also takes the controls out of layout, so hidden controls leave no
        // gap; setVisible alone would keep their space.
        if((int) getData(KEY_ACTION_OPTION) == 1){
            timeComboBox.setVisible(false);
            timeComboBox.setManaged(false);

            arrowLabel.setVisible(false);
            arrowLabel.setManaged(false);
        } else {
            timeComboBox.setVisible(true);
            timeComboBox.setManaged(true);

            arrowLabel.setVisible(true);
            arrowLabel.setManaged(true);
        }
    }
}
