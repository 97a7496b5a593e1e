/*
 * Reads and writes the JAAS properties XML, a "properties" root holding "entry" elements with a
 * "key" attribute and text value. parseDoc turns a file into a Jaas object. createXmlDocument does
 * the reverse and writes the file as windows-1251. createDefaultXml builds defaults, overlays a
 * driver URL taken from the caller's params, and writes them only if no file exists at the path
 * yet.
 */
package ru.fentetec.platform.configuration.jaas;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.fentetec.platform.configuration.jaas.type.Jaas;
import ru.fentetec.platform.configuration.utils.FileDoc;
import ru.fentetec.platform.configuration.utils.Messages;

public class JaasConfigurator {
	public JaasConfigurator() {}
	
	public Jaas parseDoc(String path) {
		Jaas jaas = new Jaas();
		Document doc = FileDoc.getParseDoc(path, false);
		// The document must contain a "properties" element; only the first one is read, and only
		// its direct children are scanned.
		NodeList propList = doc.getElementsByTagName("properties").item(0).getChildNodes();
		Node prop;
		for (int i = 0; i < propList.getLength(); i++) {
			prop = propList.item(i);
			// Comment and whitespace text nodes also appear as children, so only nodes named
			// "entry" are handed to addNode.
			if ("entry".equals(prop.getNodeName())) {
				jaas.addNode(prop);
			}
		}
		return jaas;
	}
	
	public void createXmlDocument(String path, Jaas jaas) {
		Document doc = FileDoc.getBlankDoc();
		doc.setXmlVersion("1.0");
		Element root = doc.createElement("properties");
		HashMap<String, String> properties = jaas.getProperties();
		// The properties are a HashMap, so the entries are written in no defined order.
		Iterator<Map.Entry<String, String>> iterator = properties.entrySet().iterator();
		Map.Entry<String, String> parameter;
		while (iterator.hasNext()) {
			parameter = iterator.next();
			String key = parameter.getKey();
			String comment = jaas.getComment(key);
			Element prop = doc.createElement("entry");
			prop.setAttribute("key", key);
			prop.setTextContent(parameter.getValue());
			// Each entry is written with a comment node just before it; keys without a known
			// comment get an empty comment.
			root.appendChild(doc.createComment(comment));
			root.appendChild(prop);
		}
		doc.appendChild(root);
		try {
			FileDoc.writeToFile(doc, path, "windows-1251");
		} catch (Exception e) {
			// Any write failure is rethrown unchecked, with the target path added to the message.
			throw new RuntimeException(Messages.getString("FileDoc.CanNotWrite") + path, e);
		}
	}
	
	public void createDefaultXml(String path, HashMap<String, String> params) {
		// An existing file is left alone, so user edits are never overwritten by defaults.
		if (new File(path).exists())
			return;
		Jaas jaas = new Jaas();
		jaas.createDefault();
		String url = "";
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		Map.Entry<String, String> entry;
		while(iterator.hasNext()) {
			entry = iterator.next();
			if ("url".equals(entry.getKey())) {
				// Only a "url" value containing "all" is used, and the part after the first '#' is
				// kept, e.g. "all#X" gives "X"; with no such entry, url stays "".
				if (entry.getValue().contains("all"))
					url = entry.getValue().split("#")[1];
			}
		}
		try {
			// An empty url is ignored by changeProperty, so the empty driver-url from
			// createDefault is written unchanged.
			jaas.changeProperty("CoreOracleJDBCLoginModule.driver-url", url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		createXmlDocument(path, jaas);
	}
}
