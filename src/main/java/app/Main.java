package app;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.integrations.twitch.actions.TwitchSetShieldModeAction;
import app.integrations.twitch.actions.TwitchShoutOutAction;
import app.integrations.twitch.actions.TwitchStartStopRaidAction;
import app.integrations.twitch.actions.TwitchTimeOutAction;
import app.integrations.twitch.actions.TwitchUniqueChatAction;

import java.util.List;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The main window: a row for each action, with its settings and a button that runs it, and the
 * notification area under them.
 */
public class Main extends Application {

	/**
	 * The notification area. Changed on the JavaFX thread only.
	 */
	public static final ObservableList<String> NOTIFICATIONS = FXCollections.observableArrayList();

	@Override
	public void start(Stage stage) {
		VBox window = new VBox(10);
		window.setPadding(new Insets(10));
		for (BaseAction action : List.of(new TwitchSetShieldModeAction(), new TwitchShoutOutAction(), new TwitchStartStopRaidAction(),
				new TwitchUniqueChatAction(), new TwitchTimeOutAction())) {
			Label name = new Label((String) action.getInfo("kMN"));
			name.setMinWidth(170);
			Pane settings = action.getActionLayout(0, 0, 0, 0, 0);
			HBox.setHgrow(settings, Priority.ALWAYS);
			Button run = new Button("Run");
			// doAction waits for Twitch, so it runs off the JavaFX thread.
			run.setOnAction(e -> new Thread(() -> action.doAction(new LocalStates())).start());
			HBox row = new HBox(10, name, settings, run);
			row.setAlignment(Pos.CENTER_LEFT);
			window.getChildren().add(row);
		}
		window.getChildren().addAll(new Label("Notifications"), new ListView<>(NOTIFICATIONS));
		stage.setTitle("Back end");
		stage.setScene(new Scene(window, 1000, 500));
		stage.show();
	}
}
