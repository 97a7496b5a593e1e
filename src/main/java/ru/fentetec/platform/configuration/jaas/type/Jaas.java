/*
 * JAAS property set built on Settings, which holds the properties map. It adds a comment for the
 * login-module class key, fills defaults, and changes values only when given a non-empty value.
 * getProperties, addParameter and removeParameter only delegate to Settings.
 */
package ru.fentetec.platform.configuration.jaas.type;

import java.util.HashMap;

import ru.fentetec.platform.configuration.settings.type.Settings;
import ru.fentetec.platform.configuration.utils.Messages;

public class Jaas extends Settings {
	public Jaas() {
		super();
	}
	
	public Jaas(HashMap<String, String> properties) {
		super(properties);
	}
	
	@Override
	public String getComment(String key) {
		// Only the login-module class key has a comment; every other key, driver-url included,
		// gets "".
		if ("CoreOracleJDBCLoginModule.login-module-class".equals(key))
			return Messages.getString("Jaas.CoreOracleJDBCLoginModule_login_module_class");
		else
			return "";
	}
	
	@Override
	public HashMap<String, String> getProperties() {
		return super.getProperties();
	}

	@Override
	public void addParameter(String key, String value) {
		super.addParameter(key, value);
	}

	@Override
	public void removeParameter(String key) {
		super.removeParameter(key);
	}
	
	@Override
	public void createDefault() {
		// Puts both keys, so existing values for them are overwritten; driver-url starts empty
		// until changeProperty sets it.
		properties.put("CoreOracleJDBCLoginModule.login-module-class", "ru.fentetec.platform.jaas.oracle.OracleJDBCLoginModule");
		properties.put("CoreOracleJDBCLoginModule.driver-url", "");
	}
	
	@Override
	public void changeProperty(String key, String value) {
		// A null or empty value is ignored, so the current value stays; a non-empty value adds the
		// key or replaces it.
		if (value != null && !value.isEmpty())
			properties.put(key, value);
	}
}
