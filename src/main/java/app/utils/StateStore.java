package app.utils;

import app.core.objects.LocalStates;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StateStore {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{value:([^}]+)}");

	/**
	 * Replaces each ${value:ID} by the value that the states hold for ID. A placeholder naming a
	 * state that is not there stays as it is.
	 */
	public static String formatWithStateReplacement(String text, LocalStates states) {
		Matcher matcher = PLACEHOLDER.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find())
			matcher.appendReplacement(result, Matcher.quoteReplacement(states.getOrDefault(matcher.group(1), matcher.group())));
		return matcher.appendTail(result).toString();
	}
}
