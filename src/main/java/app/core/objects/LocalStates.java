package app.core.objects;

import java.util.HashMap;

/**
 * The state values of one run of an action, by state id.
 */
public class LocalStates extends HashMap<String, String> {
}
