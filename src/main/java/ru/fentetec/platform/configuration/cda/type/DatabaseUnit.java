/*
 * Describes a database unit: an alias and a map from string keys to Database entries. getComment
 * picks a message text by alias; the texts are fetched once when the class is initialized.
 */
package ru.fentetec.platform.configuration.cda.type;

import java.util.HashMap;

import ru.fentetec.platform.configuration.utils.Messages;

public class DatabaseUnit {
	private String alias;
	private HashMap<String, Database> databases;
	
	private static final String TUNES_RO_COMMENT = Messages.getString("DatabaseUnit.TUNES_RO_COMMENT");
	private static final String TUNES_RW_COMMENT = Messages.getString("DatabaseUnit.TUNES_RW_COMMENT");
	private static final String CREDITS_COMMENT = Messages.getString("DatabaseUnit.CREDITS_COMMENT");
	private static final String MAIN_IBSO_COMMENT = Messages.getString("DatabaseUnit.MAIN_IBSO_COMMENT");
	
	public DatabaseUnit() {
		this.alias = "";
		this.databases = new HashMap<String, Database>();
	}
	
	public String getAlias() {
		return alias;
	}
	
	public HashMap<String, Database> getDatabases() {
		return databases;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public void setDatabases(HashMap<String, Database> databases) {
		this.databases = databases;
	}
	
	public String getComment() {
		// The checks run in order and the first exact, case-sensitive match wins, e.g. "CREDITS"
		// gives CREDITS_COMMENT, but "credits" or any other alias gives "". A null alias also
		// gives "", because the call is made on the literal, not on alias.
		if ("MAIN_IBSO".equals(alias))
			return MAIN_IBSO_COMMENT;
		else if ("TUNES_RO".equals(alias))
			return TUNES_RO_COMMENT;
		else if ("TUNES_RW".equals(alias))
			return TUNES_RW_COMMENT;
		else if ("CREDITS".equals(alias))
			return CREDITS_COMMENT;
		else
			return "";
	}
}
