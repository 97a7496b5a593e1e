package ru.fentetec.platform.configuration.settings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.fentetec.platform.configuration.utils.FileDoc;
import ru.fentetec.platform.configuration.utils.Messages;

public class SettingsConfigurator {
	private static final String GROUP = "settings";

	public SettingsConfigurator() {}

	/**
	 * Writes settings.xml from the settings group of the schema and its url; a file that exists is left as it is
	 */
	public void createDefaultXml(String path, HashMap<String, String> params) {
		// An existing settings.xml is never overwritten, even when the parameters have changed.
		if (new File(path).exists())
			return;
		writeProperties(path, groupValues(params, GROUP));
	}

	/**
	 * @param params values of Configuration.listParams, "group#value"
	 * @return the values of the group and the common ("all") ones
	 */
	public static HashMap<String, String> groupValues(HashMap<String, String> params, String group) {
		HashMap<String, String> values = new HashMap<String, String>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// The limit of 2 keeps any further '#' inside the value, so "all#a#b" gives "a#b".
			String[] value = param.getValue().split("#", 2);
			// "all" entries go into every group.
			if (group.equals(value[0]) || "all".equals(value[0])) {
				values.put(param.getKey(), value[1]);
			}
		}
		return values;
	}

	public static void writeProperties(String path, Map<String, String> properties) {
		Document doc = FileDoc.getBlankDoc();
		doc.setXmlVersion("1.0");
		Element root = doc.createElement("properties");
		// Entries follow HashMap order, so their order in the file is not fixed.
		for (Map.Entry<String, String> parameter : properties.entrySet()) {
			Element prop = doc.createElement("entry");
			prop.setAttribute("key", parameter.getKey());
			prop.setTextContent(parameter.getValue());
			root.appendChild(prop);
		}
		doc.appendChild(root);
		try {
			// The file is written in windows-1251, not UTF-8.
			FileDoc.writeToFile(doc, path, "windows-1251");
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("FileDoc.CanNotWrite") + path, e);
		}
	}
}
