/*
 * Reads and writes cda-configuration XML, mapping it to and from a Cda object tree. Cda holds
 * three class names and a DatabaseUnits, which maps aliases to DatabaseUnit objects. Each
 * DatabaseUnit maps database types to Database objects, which hold server and admin data-source
 * names along with their attributes. parseDoc builds the tree from a file, createXmlDocument
 * writes a tree back with an explanatory XML comment before each element, and createDefaultXml
 * writes a fixed starter file only when none exists. Both writers use windows-1251 encoding and
 * turn any write failure into a RuntimeException carrying the path.
 */
package ru.fentetec.platform.configuration.cda;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.fentetec.platform.configuration.cda.type.Cda;
import ru.fentetec.platform.configuration.cda.type.Database;
import ru.fentetec.platform.configuration.cda.type.DatabaseUnit;
import ru.fentetec.platform.configuration.cda.type.DatabaseUnits;
import ru.fentetec.platform.configuration.utils.FileDoc;
import ru.fentetec.platform.configuration.utils.Messages;

public class CdaConfigurator {


	/**
	 * Only the first cda-configuration element is read; if the document has none, item(0) returns
	 * null and the call fails with NullPointerException. Children with other names, including
	 * whitespace text nodes, are skipped by the name checks.
	 */
	public Cda parseDoc(String path) {

		if (path == null) {
			throw new RuntimeException("Is incorrect the correct path to the file!");
		}
		Document doc = FileDoc.getParseDoc(path, true);
		Cda cdaConfiguration = new Cda();

		NodeList confList = doc.getElementsByTagName("cda-configuration").item(0).getChildNodes();
		for (int i = 0; i < confList.getLength(); i++) {
			Node currConf = confList.item(i);
			if ("transaction-manager-lookup-class".equals(currConf.getNodeName())) {
				cdaConfiguration.setTransaction_manager_lookup_class(currConf.getTextContent());
			} else if ("data-source-lookup-class".equals(currConf.getNodeName())) {
				cdaConfiguration.setData_source_lookup_class(currConf.getTextContent());
			} else if ("connection-factory-class".equals(currConf.getNodeName())) {
				cdaConfiguration.setConnection_factory_class(currConf.getTextContent());
			} else if ("database-units".equals(currConf.getNodeName())) {
				DatabaseUnits databaseUnits = new DatabaseUnits();
				cdaConfiguration.setDatabaseUnits(databaseUnits);
				// Takes whichever attribute sits at index 0 of database-units, not one looked up
				// by name, so the default type is read correctly only when it is the sole
				// attribute.
				databaseUnits.setDefaultDatabaseType(currConf.getAttributes().item(0).getTextContent());

				NodeList databaseUnitList = currConf.getChildNodes();
				for (int j = 0; j < databaseUnitList.getLength(); j++) {
					Node currDatabaseUnit = databaseUnitList.item(j);
					String nameCurrDatabaseUnit = (currDatabaseUnit == null) ? "" : currDatabaseUnit.getNodeName();

					if ("database-unit".equals(nameCurrDatabaseUnit)) {
						DatabaseUnit currDatabaseUnitConf = new DatabaseUnit();
						currDatabaseUnitConf.setAlias(currDatabaseUnit.getAttributes().item(0).getTextContent());
						NodeList databaseList = currDatabaseUnit.getChildNodes();

						// The unit is put in the map before its databases are parsed and then
						// filled in place; a later unit with the same alias replaces the earlier
						// one.
						databaseUnits.getDatabaseUnits().put(currDatabaseUnitConf.getAlias(), currDatabaseUnitConf);

						for (int k = 0; k < databaseList.getLength(); k++) {
							Node currDatabase = databaseList.item(k);
							String nameCurrDatabase = currDatabase.getNodeName();

							if ("database".equals(nameCurrDatabase)) {
								Database database = new Database();
								database.setType(currDatabase.getAttributes().item(0).getTextContent());
								NodeList dataSourceList = currDatabase.getChildNodes();

								// Databases are keyed by type, so two database elements of the
								// same type in one unit leave only the last one.
								currDatabaseUnitConf.getDatabases().put(database.getType(), database);

								for (int l = 0; l < dataSourceList.getLength(); l++) {

									Node currDataSource = dataSourceList.item(l);
									String nameCurrDataSourceList = currDataSource.getNodeName();
									// If data-source-srv or data-source-adm repeats inside one
									// database, the later element overwrites the text, and its
									// attributes are merged over the earlier ones.
									if ("data-source-srv".equals(nameCurrDataSourceList)) {
										database.setData_source_srv(currDataSource.getTextContent());
										NamedNodeMap attrList = currDataSource.getAttributes();

										// Copies every attribute of the element into the tag map
										// under its own name, so createXmlDocument can write them
										// back as they were.
										for (int m = 0; m < attrList.getLength(); m++) {
											Node currAttr = attrList.item(m);
											database.getData_source_srv_tag().put(currAttr.getNodeName(), currAttr.getTextContent());
										}
									} else if ("data-source-adm".equals(nameCurrDataSourceList)) {
										database.setData_source_adm(currDataSource.getTextContent());
										NamedNodeMap attrList = currDataSource.getAttributes();
										for (int m = 0; m < attrList.getLength(); m++) {
											Node currAttr = attrList.item(m);
											database.getData_source_adm_tag().put(currAttr.getNodeName(), currAttr.getTextContent());
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return cdaConfiguration;
	}

	/**
	 * Expects cda and its DatabaseUnits to be set, as parseDoc leaves them. Units, databases and
	 * attributes are written in HashMap iteration order, so element order can differ from the file
	 * that was parsed.
	 */
	public void createXmlDocument(String path, Cda cda) {
		Document doc = FileDoc.getBlankDoc();
		doc.setXmlVersion("1.0");

		Element root = doc.createElement("cda-configuration");
		Element tr_mn = doc.createElement("transaction-manager-lookup-class");
		tr_mn.setTextContent(cda.getTransaction_manager_lookup_class());
		root.appendChild(doc.createComment(Cda.transaction_manager_lookup_class_COMMENT));
		root.appendChild(tr_mn);

		Element ds_look = doc.createElement("data-source-lookup-class");
		ds_look.setTextContent(cda.getData_source_lookup_class());
		root.appendChild(doc.createComment(Cda.data_source_lookup_class_COMMENT));

		root.appendChild(ds_look);

		Element conn_fac = doc.createElement("connection-factory-class");
		conn_fac.setTextContent(cda.getConnection_factory_class());
		root.appendChild(doc.createComment(Cda.connection_factory_class_COMMENT));

		root.appendChild(conn_fac);

		DatabaseUnits databaseUnitsConf = cda.getDatabaseUnits();
		Element databaseUnits = doc.createElement("database-units");
		databaseUnits.setAttribute("defaultDatabaseType", databaseUnitsConf.getDefaultDatabaseType());
		root.appendChild(doc.createComment(Cda.database_units_COMMENT));
		root.appendChild(databaseUnits);
		databaseUnits.appendChild(doc.createComment(Cda.database_unit_COMMENT));

		HashMap<String, DatabaseUnit> daMap = databaseUnitsConf.getDatabaseUnits();
		Iterator<Map.Entry<String, DatabaseUnit>> iterator = daMap.entrySet().iterator();
		while (iterator.hasNext()) {

			Map.Entry<String, DatabaseUnit> daEntry = iterator.next();
			Element databaseUnit = doc.createElement("database-unit");
			DatabaseUnit databaseUnitConf = daEntry.getValue();
			databaseUnit.setAttribute("alias", databaseUnitConf.getAlias());
			databaseUnit.appendChild(doc.createComment(Cda.database_COMMENT));
			databaseUnits.appendChild(doc.createComment(databaseUnitConf.getComment()));
			databaseUnits.appendChild(databaseUnit);

			HashMap<String, Database> dbMap = databaseUnitConf.getDatabases();
			Iterator<Map.Entry<String, Database>> iter = dbMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Database> dbEntry = iter.next();
				Element database = doc.createElement("database");
				Database databaseConf = dbEntry.getValue();
				database.setAttribute("type", databaseConf.getType());
				databaseUnit.appendChild(database);

				// Extra guidance comments are added only inside the unit aliased MAIN_IBSO, for
				// its databases of type main and standby.
				if ("MAIN_IBSO".equals(databaseUnitConf.getAlias())) {
					if ("main".equals(databaseConf.getType()))
						database.appendChild(doc.createComment(Database.data_source_COMMENT));
					if ("standby".equals(databaseConf.getType()))
						database.appendChild(doc.createComment(Database.standby_ADM));
				}

				HashMap<String, String> dsMapSRV = databaseConf.getData_source_srv_tag();
				Element datasourceSRV = doc.createElement("data-source-srv");
				database.appendChild(doc.createComment(Cda.datasourceSRV_COMMENT));
				database.appendChild(doc.createComment(Cda.datasourceSRV_attr_COMMENT));
				// Text content is set before the attributes from the tag map are added; each map
				// entry becomes one attribute of data-source-srv.
				datasourceSRV.setTextContent(databaseConf.getData_source_srv());
				Iterator<Map.Entry<String, String>> iterDSsrv = dsMapSRV.entrySet().iterator();
				while (iterDSsrv.hasNext()) {
					Map.Entry<String, String> srvEntry = iterDSsrv.next();
					datasourceSRV.setAttribute(srvEntry.getKey(), srvEntry.getValue());
				}
				database.appendChild(datasourceSRV);

				HashMap<String, String> dsMapADM = databaseConf.getData_source_adm_tag();
				Element datasourceADM = doc.createElement("data-source-adm");
				database.appendChild(doc.createComment(Cda.datasourceADM_COMMENT));
				database.appendChild(doc.createComment(Cda.datasourceADM_attr_COMMENT));
				datasourceADM.setTextContent(databaseConf.getData_source_adm());
				Iterator<Map.Entry<String, String>> iterDSadm = dsMapADM.entrySet().iterator();
				while (iterDSadm.hasNext()) {
					Map.Entry<String, String> admEntry = iterDSadm.next();
					datasourceADM.setAttribute(admEntry.getKey(), admEntry.getValue());
				}
				database.appendChild(datasourceADM);
			}
		}

		// The root is attached only after the whole tree under it is built; a DOM document can
		// hold just one root element.
		doc.appendChild(root);
		try {
			FileDoc.writeToFile(doc, path, "windows-1251");
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("FileDoc.CanNotWrite") + path, e);
		}
	}

	/**
	 * An existing file is left unchanged, so hand edits survive later runs; to regenerate the
	 * defaults, the file must be removed first.
	 */
	public void createDefaultXml(String path) {
		if (new File(path).exists()) {
			return;
		}

		Document doc = FileDoc.getBlankDoc();
		doc.setXmlVersion("1.0");
		Element root = doc.createElement("cda-configuration");

		Element tr_mn = doc.createElement("transaction-manager-lookup-class");
		tr_mn.setTextContent("ru.fentetec.platform.core.dao.datasource.impl.XATransactionManagerLookup");
		root.appendChild(doc.createComment(Cda.transaction_manager_lookup_class_COMMENT));
		root.appendChild(tr_mn);

		Element ds_look = doc.createElement("data-source-lookup-class");
		ds_look.setTextContent("ru.fentetec.platform.core.dao.datasource.impl.UCPDataSourceLookup");
		root.appendChild(doc.createComment(Cda.data_source_lookup_class_COMMENT));
		root.appendChild(ds_look);

		Element conn_fac = doc.createElement("connection-factory-class");
		conn_fac.setTextContent("ru.fentetec.platform.core.container.connection.ConnectionFactory");
		root.appendChild(doc.createComment(Cda.connection_factory_class_COMMENT));
		root.appendChild(conn_fac);

		Element databaseUnits = doc.createElement("database-units");
		// The default is a single unit aliased IBSO with one database of type main, pointing to
		// data sources named main and adm. defaultDatabaseType is set to main to match that
		// database's type. Unlike createXmlDocument, no per-unit or data-source comments are
		// written here.
		databaseUnits.setAttribute("defaultDatabaseType", "main");
		root.appendChild(doc.createComment(Cda.database_units_COMMENT));
		root.appendChild(databaseUnits);
		databaseUnits.appendChild(doc.createComment(Cda.database_unit_COMMENT));

		Element databaseUnit = doc.createElement("database-unit");
		databaseUnit.setAttribute("alias", "IBSO");
		databaseUnits.appendChild(databaseUnit);

		Element database = doc.createElement("database");
		database.setAttribute("type", "main");
		databaseUnit.appendChild(database);

		Element dataSourceSrv = doc.createElement("data-source-srv");
		dataSourceSrv.setTextContent("main");
		database.appendChild(dataSourceSrv);

		Element dataSourceAdm = doc.createElement("data-source-adm");
		dataSourceAdm.setTextContent("adm");
		database.appendChild(dataSourceAdm);

		doc.appendChild(root);
		try {
			// Uses the same encoding as createXmlDocument, so the default file and a rewritten one
			// can be parsed the same way.
			FileDoc.writeToFile(doc, path, "windows-1251");
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("FileDoc.CanNotWrite") + path, e);
		}
	}
}
