/*
 * Generates a set of configuration files in a target directory from a global settings XML and
 * build properties. main first reads GlobalSettings.xml for the chosen schema into a parameter map
 * and loads the version properties. It then stores the platform version in a static field and
 * finally calls createfiles, which reads that field to pick the web.xml template, so the field
 * must be set before createfiles runs. Each parameter value is stored as "<section>#<value>",
 * where the section is the settings element it came from.
 */
package ru.fentetec.platform.configuration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.fentetec.platform.configuration.cda.CdaConfigurator;
import ru.fentetec.platform.configuration.jaas.JaasConfigurator;
import ru.fentetec.platform.configuration.junit.JUnitConfigurator;
import ru.fentetec.platform.configuration.pom.PomConfigurator;
import ru.fentetec.platform.configuration.pool.PoolConfigurator;
import ru.fentetec.platform.configuration.settings.SettingsConfigurator;
import ru.fentetec.platform.configuration.utils.FileDoc;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

public class Configuration {

	/**
	 * Names of the schema child elements whose own children are copied into the parameter map; any
	 * other child of a schema is checked only as a single connection setting.
	 */
	private static final String prop_files[] = new String[] { "pool-settings", "cda-settings", "jaas-settings", "settings", "web", "log4j", "pom" };
	/**
	 * Filled by main before createfiles runs; if createfiles is called on its own, this stays
	 * empty, the version test fails and web_old.xml is copied.
	 */
	private static String platform2mcaVersion = "";
	public static String REPO_URL;
	public static String NAME_REPO;

	/**
	 * Arguments in order: target root path, build properties argument, schema name, and a fourth
	 * value passed to PropertiesXML.init; fewer than four arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws InstantiationException, IllegalAccessException {
		HashMap<String, String> params = listParams("GlobalSettings.xml", args[2]);
		List<PropertiesXML.Property> versionMap = new PropertiesXML().init(args[1], "build.properties", args[2], args[3]);
		platform2mcaVersion = Utils.getVersionProp(versionMap, Utils.PLATFORM2MCAVERSION);
		createfiles(params, args[0], args[1], args[2], versionMap);
	}

	/**
	 * rootPath is joined to file names by plain concatenation, so it needs a trailing separator
	 * for the files to land inside that directory. For example, "out/" gives "out/pom.xml", while
	 * "out" gives "outpom.xml".
	 */
	public static void createfiles(HashMap<String, String> params, String rootPath, String buildProperties, String schema, List<PropertiesXML.Property> versionMap) {

		PoolConfigurator pc = new PoolConfigurator();
		pc.CreatedefaultConfigurator(params);
		pc.createXmlDocument(rootPath + "pool-settings.xml");

		CdaConfigurator cc = new CdaConfigurator();
		cc.createDefaultXml(rootPath + "cda-settings.xml");

		JaasConfigurator jc = new JaasConfigurator();
		jc.createDefaultXml(rootPath + "jaas-settings.xml", params);

		SettingsConfigurator sc = new SettingsConfigurator();
		sc.createDefaultXml(rootPath + "settings.xml", params);

		JUnitConfigurator ju = new JUnitConfigurator();
		ju.createDefaultXml(rootPath + "junit-settings.xml", params);

		FileDoc.copyFile("jetty.xml", rootPath + "jetty.xml");
		FileDoc.copyFile("log4j.properties", rootPath + "log4j.properties");
		// Picks web.xml only for versions of the form 2.N. with N of 50 to 99 or of three or more
		// digits. For example, "2.50.1" and "2.100.0" give web.xml, while "2.9.0", "2.49.3" and
		// "3.1.0" give web_old.xml.
		String webXmlVersion = platform2mcaVersion.matches("2\\.([5-9]\\d|\\d{3,})\\..*") ? "web.xml" : "web_old.xml";
		FileDoc.copyFile(webXmlVersion, rootPath + "web.xml");

		PomConfigurator.create2MCAPomXml(versionMap, rootPath + "pom.xml", schema);
	}

	/**
	 * Only schema elements whose name attribute equals schema are read; a schema element without a
	 * name attribute throws NullPointerException. Keys from different sections share one map, so a
	 * later duplicate name replaces the earlier value.
	 */
	public static HashMap<String, String> listParams(String path, String schema) {

		Document doc = FileDoc.getParseDoc(path, false);
		HashMap<String, String> params = new HashMap<String, String>();

		String url = "";
		String server = "";
		String port = "";
		String database = "";
		String user = "";
		String pass = "";
		boolean init = false;

		Node schemaNode;
		NodeList schemaNodes = doc.getElementsByTagName("schema");
		List<String> prop_list = Arrays.asList(prop_files);
		for (int i = 0; i < schemaNodes.getLength(); i++) {

			schemaNode = schemaNodes.item(i);
			if (schema.equals(schemaNode.getAttributes().getNamedItem("name").getTextContent())) {
				NodeList schemaTags = schemaNode.getChildNodes();
				for (int j = 0; j < schemaTags.getLength(); j++) {
					Node files = schemaTags.item(j);
					if (prop_list.contains(files.getNodeName())) {
						NodeList settings = files.getChildNodes();
						for (int k = 0; k < settings.getLength(); k++) {
							if (!settings.item(k).getNodeName().equals("#text"))
								params.put(settings.item(k).getNodeName(), files.getNodeName() + "#" + settings.item(k).getTextContent());
						}
					} else if (!init) {
						// Connection parts are taken from direct children of the matching schema;
						// if a part repeats, its last value wins.
						if ("url".equals(files.getNodeName()))
							url = files.getTextContent();
						else if ("server".equals(files.getNodeName()))
							server = files.getTextContent();
						else if ("port".equals(files.getNodeName()))
							port = files.getTextContent();
						else if ("database".equals(files.getNodeName()))
							database = files.getTextContent();
						else if ("user".equals(files.getNodeName()))
							user = files.getTextContent();
						else if ("psw".equals(files.getNodeName()))
							pass = files.getTextContent();
					}
				}
			}
		}
		// With no explicit url, builds an Oracle thin URL from the parts. For example, server db1,
		// port 1521 and database ORCL give jdbc:oracle:thin:@db1:1521:ORCL; any part not given
		// stays an empty string in the result.
		if (url.isEmpty()) {
			url = "jdbc:oracle:thin:@" + server + ":" + port + ":" + database;
		}

		// The URL goes under the pseudo-section "all", giving a value such as
		// "all#jdbc:oracle:thin:@db1:1521:ORCL".
		params.put("url", "all#" + url);
		return params;
	}
}
