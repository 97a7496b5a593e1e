/*
 * Reads and writes the JUnit test properties XML in the same "properties"/"entry" layout as the
 * JAAS file. parseDoc fills a JUnit object from the first "properties" element. createXmlDocument
 * writes each property after its comment, in windows-1251. createDefaultXml writes the defaults
 * only when no file exists yet.
 */
package ru.fentetec.platform.configuration.junit;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.fentetec.platform.configuration.junit.type.JUnit;
import ru.fentetec.platform.configuration.utils.FileDoc;
import ru.fentetec.platform.configuration.utils.Messages;

public class JUnitConfigurator {
	public JUnitConfigurator() {}
	
	public JUnit parseDoc(String path) {
		JUnit junit = new JUnit();
		Document doc = FileDoc.getParseDoc(path, false);
		// The file must contain a "properties" element; later ones and nested entries are not
		// read.
		NodeList propList = doc.getElementsByTagName("properties").item(0).getChildNodes();
		Node prop;
		for (int i = 0; i < propList.getLength(); i++) {
			prop = propList.item(i);
			// only "entry" elements are taken, comment and text nodes are skipped
			if ("entry".equals(prop.getNodeName())) {
				junit.addNode(prop);
			}
		}
		return junit;
	}
	
	public void createXmlDocument(String path, JUnit junit) {
		Document doc = FileDoc.getBlankDoc();
		doc.setXmlVersion("1.0");
		Element root = doc.createElement("properties");
		HashMap<String, String> properties = junit.getProperties();
		// Entry order in the written file follows HashMap iteration, which is undefined.
		Iterator<Map.Entry<String, String>> iterator = properties.entrySet().iterator();
		Map.Entry<String, String> parameter;
		while (iterator.hasNext()) {
			parameter = iterator.next();
			String key = parameter.getKey();
			String comment = junit.getComment(key);
			Element prop = doc.createElement("entry");
			prop.setAttribute("key", key);
			prop.setTextContent(parameter.getValue());
			// The comment node goes just before its entry and is empty when getComment knows no
			// text for the key.
			root.appendChild(doc.createComment(comment));
			root.appendChild(prop);
		}
		doc.appendChild(root);
		try {
			FileDoc.writeToFile(doc, path, "windows-1251");
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("FileDoc.CanNotWrite") + path, e);
		}
	}
	
	/**
	 * The params argument is not read here; the file gets only the fixed defaults from
	 * JUnit.createDefault.
	 */
	public void createDefaultXml(String path, HashMap<String, String> params) {
		if (new File(path).exists())
			return;
		JUnit junit = new JUnit();
		junit.createDefault();
		createXmlDocument(path, junit);
	}
}
