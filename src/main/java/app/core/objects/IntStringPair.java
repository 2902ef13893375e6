package app.core.objects;

import java.util.List;

/**
 * An option of a list: the key that is stored, and the text that is shown.
 */
public class IntStringPair {

	private final int key;
	private final String value;

	public IntStringPair(int key, String value) {
		this.key = key;
		this.value = value;
	}

	public int getKey() {
		return key;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * The pair with that key, or null when the list has none.
	 */
	public static IntStringPair getPairById(int key, List<IntStringPair> pairs) {
		for (IntStringPair pair : pairs)
			if (pair.key == key)
				return pair;
		return null;
	}
}
