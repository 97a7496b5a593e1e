package ru.fentetec.platform.configuration.pool;

import java.io.File;
import java.util.HashMap;

import ru.fentetec.platform.configuration.settings.SettingsConfigurator;

public class PoolConfigurator {
	private static final String GROUP = "pool-settings";

	private HashMap<String, String> properties = new HashMap<String, String>();

	public PoolConfigurator() {}

	/**
	 * Takes the pool-settings group of the schema and its url
	 */
	public void CreatedefaultConfigurator(HashMap<String, String> params) {
		properties = SettingsConfigurator.groupValues(params, GROUP);
	}

	/**
	 * Writes pool-settings.xml; a file that exists is left as it is
	 */
	public void createXmlDocument(String path) {
		if (new File(path).exists())
			return;
		SettingsConfigurator.writeProperties(path, properties);
	}
}
