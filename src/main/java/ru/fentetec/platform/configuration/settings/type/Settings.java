/*
 * Keeps configuration entries in a key-to-text map that subclasses fill through createDefault and
 * describe per key through getComment. Entries parsed from XML arrive through addNode, and
 * getProperties hands out the live map itself rather than a copy.
 */
package ru.fentetec.platform.configuration.settings.type;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the configuration files in the form &lt;properties&gt;&lt;entry key="..."&gt;value&lt;/entry&gt;&lt;/properties&gt;
 */
public abstract class Settings {
	protected HashMap<String, String> properties;

	public Settings() {
		this.properties = new HashMap<String, String>();
	}

	/**
	 * The given map is kept as is, so changes made through this object show up in the caller's
	 * map.
	 */
	public Settings(HashMap<String, String> properties) {
		this.properties = properties;
	}

	public void addNode(Node entry) {
		// The node must be an Element or the cast fails; a repeated key keeps the last entry.
		properties.put(((Element) entry).getAttribute("key"), entry.getTextContent());
	}

	public abstract String getComment(String key);

	public HashMap<String, String> getProperties() {
		return properties;
	}

	public void addParameter(String key, String value) {
		properties.put(key, value);
	}

	public void removeParameter(String key) {
		properties.remove(key);
	}

	public abstract void createDefault();

	public void changeProperty(String key, String value) {
		properties.put(key, value);
	}
}
