/*
 * Describes one database: a type string, an SRV and an ADM data source value, and a separate
 * string map of tag attributes for each of the two sources. Fields start as empty strings and
 * empty maps. The map getters return the stored maps themselves, so entries can be added through
 * them.
 */
package ru.fentetec.platform.configuration.cda.type;

import java.util.HashMap;

import ru.fentetec.platform.configuration.utils.Messages;

public class Database {
	private HashMap<String, String> data_source_srv_tag;
	private HashMap<String, String> data_source_adm_tag;
	private String type;
	private String data_source_srv;
	private String data_source_adm;
	
	public static final String data_source_COMMENT = Messages.getString("Database.data_source_COMMENT");
	/**
	 * Unlike the other constants, this key has no COMMENT suffix; like them, it is fetched once
	 * when the class is initialized.
	 */
	public static final String standby_ADM = Messages.getString("Database.standby_ADM");
	
	public Database() {
		this.type = "";
		this.data_source_srv = "";
		this.data_source_adm = "";
		// Both maps start empty rather than null, so callers can put entries into them right away.
		data_source_srv_tag = new HashMap<String, String>();
		data_source_adm_tag = new HashMap<String, String>();
	}
	
	public HashMap<String, String> getData_source_srv_tag() {
		return data_source_srv_tag;
	}
	
	public HashMap<String, String> getData_source_adm_tag() {
		return data_source_adm_tag;
	}
	
	public String getType() {
		return type;
	}
	
	public String getData_source_srv() {
		return data_source_srv;
	}
	
	public String getData_source_adm() {
		return data_source_adm;
	}
	
	public void setData_source_srv_tag(HashMap<String, String> data_source_srv_tag) {
		// Replaces the map reference; a map got earlier from the getter stops being linked to this
		// object.
		this.data_source_srv_tag = data_source_srv_tag;
	}
	
	public void setData_source_adm_tag(HashMap<String, String> data_source_adm_tag) {
		this.data_source_adm_tag = data_source_adm_tag;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setData_source_srv(String data_source_srv) {
		this.data_source_srv = data_source_srv;
	}
	
	public void setData_source_adm(String data_source_adm) {
		this.data_source_adm = data_source_adm;
	}
}
