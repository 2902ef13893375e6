package app.core.views;

import java.util.function.Consumer;

import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * A text field in its own box, so that it can be hidden together with its space in the line.
 */
public class TextFieldWithTag extends HBox {

	public TextFieldWithTag(String text, Consumer<String> listener) {
		TextField field = new TextField(text);
		field.textProperty().addListener((observable, oldText, newText) -> listener.accept(newText));
		getChildren().add(field);
	}
}
