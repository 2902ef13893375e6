package app.core.api.actions;

import app.core.api.InlineActionContainer;
import app.core.objects.LocalStates;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.layout.Pane;

/**
 * Base of every action: its info (type, name, menu name, ...) and its settings, the values that
 * the layout edits and doAction reads.
 */
public abstract class BaseAction {

	private final Map<String, Object> info = new HashMap<>();
	// The layout writes the settings on the JavaFX thread while doAction reads them on another.
	private final Map<String, Object> data = new ConcurrentHashMap<>();

	/**
	 * The inline layout, null until getActionLayout builds it.
	 */
	protected InlineActionContainer container = null;

	public void setInfo(String key, Object value) {
		info.put(key, value);
	}

	public Object getInfo(String key) {
		return info.get(key);
	}

	public void addData(String key, Object defaultValue) {
		data.put(key, defaultValue);
	}

	public Object getData(String key) {
		return data.get(key);
	}

	public void updateData(String key, Object value) {
		data.put(key, value);
	}

	public abstract void doAction(LocalStates localStates);

	public abstract Pane getActionLayout(int secondColumnWidth, int firstColumnWidth, int secondLayoutXposition, int separatorWidth, int visibleControlHeight);
}
