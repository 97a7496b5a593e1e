/*
 * Holds the CDA configuration as a tree: three class-name strings plus a DatabaseUnits object,
 * which maps keys to DatabaseUnit objects, each of which maps keys to Database entries. The
 * constructor sets every field to an empty string or an empty DatabaseUnits, so a new instance
 * returns empty values instead of null until a setter stores null. The public static strings are
 * message texts fetched by "Cda."-prefixed keys.
 */
package ru.fentetec.platform.configuration.cda.type;

import ru.fentetec.platform.configuration.utils.Messages;

public class Cda {
	private String transaction_manager_lookup_class;
	private String data_source_lookup_class;
	private String connection_factory_class;
	private DatabaseUnits databaseUnits;
	
	/**
	 * Static finals are evaluated once, when the class is first initialized, so each text is
	 * fetched from Messages a single time and keeps that value afterwards.
	 */
	public static final String data_source_lookup_class_COMMENT = Messages.getString("Cda.data_source_lookup_class_COMMENT");
	public static final String transaction_manager_lookup_class_COMMENT = Messages.getString("Cda.transaction_manager_lookup_class_COMMENT");
	public static final String connection_factory_class_COMMENT = Messages.getString("Cda.connection_factory_class_COMMENT");
	public static final String database_units_COMMENT = Messages.getString("Cda.database_units_COMMENT");
	public static final String database_unit_COMMENT = Messages.getString("Cda.database_unit_COMMENT");
	public static final String database_COMMENT = Messages.getString("Cda.database_COMMENT");
	public static final String datasourceSRV_COMMENT = Messages.getString("Cda.datasourceSRV_COMMENT");
	public static final String datasourceADM_COMMENT = Messages.getString("Cda.datasourceADM_COMMENT");
	public static final String datasourceADM_attr_COMMENT = Messages.getString("Cda.datasourceADM_attr_COMMENT");
	public static final String datasourceSRV_attr_COMMENT = Messages.getString("Cda.datasourceSRV_attr_COMMENT");
	
	public Cda() {
		this.transaction_manager_lookup_class = "";
		this.data_source_lookup_class = "";
		this.connection_factory_class = "";
		// The getter returns this same object, so callers can fill in units on the returned
		// DatabaseUnits and the change shows up in this Cda.
		this.databaseUnits = new DatabaseUnits();
	}
	
	public String getData_source_lookup_class() {
		return data_source_lookup_class;
	}
	
	public String getConnection_factory_class() {
		return connection_factory_class;
	}
	
	public DatabaseUnits getDatabaseUnits() {
		return databaseUnits;
	}
	
	public void setData_source_lookup_class(String data_source_lookup_class) {
		this.data_source_lookup_class = data_source_lookup_class;
	}
	
	public void setConnection_factory_class(String connection_factory_class) {
		this.connection_factory_class = connection_factory_class;
	}
	
	public String getTransaction_manager_lookup_class() {
		return transaction_manager_lookup_class;
	}

	public void setTransaction_manager_lookup_class(String transaction_manager_lookup_class) {
		this.transaction_manager_lookup_class = transaction_manager_lookup_class;
	}

	public void setDatabaseUnits(DatabaseUnits databaseUnits) {
		// The reference is stored as given, so a null argument makes getDatabaseUnits return null.
		this.databaseUnits = databaseUnits;
	}
}
