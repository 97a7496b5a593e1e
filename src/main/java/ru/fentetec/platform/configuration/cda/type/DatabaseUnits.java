/*
 * Top level of the database part of the CDA configuration: a default database type, empty by
 * default, and a map from string keys to DatabaseUnit objects. The map starts empty, and the
 * getter returns it directly so units can be added in place.
 */
package ru.fentetec.platform.configuration.cda.type;

import java.util.HashMap;

public class DatabaseUnits {
	private String defaultDatabaseType;
	private HashMap<String, DatabaseUnit> databaseUnits;
	
	public DatabaseUnits() {
		this.defaultDatabaseType = "";
		this.databaseUnits = new HashMap<String, DatabaseUnit>();
	}
	
	public String getDefaultDatabaseType() {
		return defaultDatabaseType;
	}
	
	public HashMap<String, DatabaseUnit> getDatabaseUnits() {
		return databaseUnits;
	}
	
	public void setDefaultDatabaseType(String defaultDatabaseType) {
		this.defaultDatabaseType = defaultDatabaseType;
	}
	
	public void setDatabaseUnits(HashMap<String, DatabaseUnit> databaseUnits) {
		this.databaseUnits = databaseUnits;
	}
}
