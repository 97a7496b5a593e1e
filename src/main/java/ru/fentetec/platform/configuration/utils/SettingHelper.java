/*
 * Reads schema entries from GlobalSettings.xml in the working folder, matched by their name
 * attribute through getSchema. parseConfig returns a schema's url, user and password. main copies
 * the text of the schema's child elements into config_orm.xml of a target folder and rewrites that
 * file as UTF-8.
 */
package ru.fentetec.platform.configuration.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.fentetec.platform.configuration.Configuration;

public class SettingHelper {
	private static final String GLOBAL_SETTINGS = "GlobalSettings.xml";
	private static final String CONFIG_ORM = "config_orm.xml";

	/**
	 * @return url, user and psw of the schema in GlobalSettings.xml, or null when it holds no such schema
	 */
	public static String[] parseConfig(String schema) {
		Element schemaElement = getSchema(FileDoc.getParseDoc(GLOBAL_SETTINGS, false), schema);
		if (schemaElement == null) {
			return null;
		}
		// listParams gives values as group#value; cutting the four characters of "all#" leaves the
		// bare url.
		String url = Configuration.listParams(GLOBAL_SETTINGS, schema).get("url").substring("all#".length());
		return new String[] { url, getChildText(schemaElement, "user"), getChildText(schemaElement, "psw") };
	}

	/**
	 * Writes the settings of the schema (args[0]) into config_orm.xml of the folder (args[1])
	 */
	public static void main(String[] args) throws Exception {
		Element schema = getSchema(FileDoc.getParseDoc(GLOBAL_SETTINGS, false), args[0]);
		// The folder is joined without a separator, so it must end with one: "conf/" gives
		// "conf/config_orm.xml".
		String path = args[1] + CONFIG_ORM;
		Document config = FileDoc.getParseDoc(path, false);
		if (schema == null || config == null) {
			System.out.println(Messages.getString("SettingHelper.CanNotWriteSchema") + args[0] + " -> " + path);
			return;
		}
		for (Node setting = schema.getFirstChild(); setting != null; setting = setting.getNextSibling()) {
			NodeList tags = config.getElementsByTagName(setting.getNodeName());
			// Whitespace text nodes between elements are skipped, and a schema tag that
			// config_orm.xml lacks changes nothing; when the tag occurs several times only its
			// first occurrence is updated.
			if (setting.getNodeType() == Node.ELEMENT_NODE && tags.getLength() > 0) {
				tags.item(0).setTextContent(setting.getTextContent());
			}
		}
		FileDoc.writeToFile(config, path, "UTF-8");
	}

	private static Element getSchema(Document doc, String schema) {
		NodeList schemas = doc == null ? null : doc.getElementsByTagName("schema");
		for (int i = 0; schemas != null && i < schemas.getLength(); i++) {
			if (schema.equals(((Element) schemas.item(i)).getAttribute("name"))) {
				return (Element) schemas.item(i);
			}
		}
		return null;
	}

	private static String getChildText(Element parent, String tag) {
		NodeList children = parent == null ? null : parent.getElementsByTagName(tag);
		return children == null || children.getLength() == 0 ? null : children.item(0).getTextContent().trim();
	}
}
