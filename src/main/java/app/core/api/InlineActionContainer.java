package app.core.api;

import app.core.api.actions.BaseAction;
import app.core.views.TextFieldWithTag;

import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Shows the settings of one action inline, as one line made of three parts (1, 2 and 3, left to
 * right). Each control is added at the end of its part.
 */
public class InlineActionContainer extends HBox {

	private final HBox[] parts = { new HBox(5), new HBox(5), new HBox(5) };

	public InlineActionContainer(BaseAction action) {
		super(5);
		setAlignment(Pos.CENTER_LEFT);
		for (HBox part : parts)
			part.setAlignment(Pos.CENTER_LEFT);
		getChildren().addAll(parts);
	}

	private <N extends Node> N add(int part, N node) {
		parts[part - 1].getChildren().add(node);
		return node;
	}

	/**
	 * A list of the options with the selected one shown. The listener gets each item the user picks.
	 */
	public <T> ComboBox<T> addList(int part, Class<T> type, T selected, List<T> options, Consumer<T> listener) {
		ComboBox<T> list = add(part, new ComboBox<>(FXCollections.observableArrayList(options)));
		list.setValue(selected);
		list.valueProperty().addListener((observable, oldItem, newItem) -> listener.accept(newItem));
		return list;
	}

	/**
	 * A text field holding the text. The listener gets the new text on each change.
	 */
	public TextFieldWithTag addText(int part, String text, Consumer<String> listener) {
		return add(part, new TextFieldWithTag(text, listener));
	}

	public Label addLabel(int part, String text) {
		return addLabel(part, text, false);
	}

	/**
	 * With fill true the label grows to take the rest of the line.
	 */
	public Label addLabel(int part, String text, boolean fill) {
		Label label = add(part, new Label(text));
		if (fill) {
			label.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(label, Priority.ALWAYS);
			HBox.setHgrow(parts[part - 1], Priority.ALWAYS);
		}
		return label;
	}
}
