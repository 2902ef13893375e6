/*
 * Looks up texts in the app.frames.messages bundle, loaded once, and returns a missing key as
 * !key! instead of throwing.
 */
package app.frames;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's texts, from app/frames/messages.properties.
 */
public class Messages {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("app.frames.messages");

	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return "!" + key + "!";
		}
	}
}
