/*
 * Reads XML files into DOM documents, writes documents back with fresh indentation, and copies jar
 * resources or byte arrays to disk. Parsing routes external DTDs through CustomEntityResolver and
 * answers failures with null plus a message on stdout, so callers must check for null. Writing
 * bytes or copying a resource turns I/O failures into RuntimeException, and copyFile leaves an
 * existing file alone.
 */
package ru.fentetec.platform.configuration.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.fentetec.platform.buildmanager.utils.CustomEntityResolver;

public class FileDoc {

	/**
	 * Parses an xml file
	 *
	 * @return the document, or null when the file is missing or broken
	 */
	public static Document getParseDoc(String path, boolean validating) {
		File file = new File(path);
		// A missing file gives null without any message, unlike a parse failure below.
		if (!file.exists()) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Validation against the declared DTD is on only when the caller asks for it; the
			// resolver set below supplies that DTD from the classpath.
			factory.setValidating(validating);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new CustomEntityResolver());
			return builder.parse(file);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			System.out.println(Messages.getString("FileDoc.CanNotParse") + file.getAbsolutePath() + ": " + e.getMessage());
			return null;
		}
	}

	public static Document getBlankDoc() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public static void writeToFile(Document doc, String path, String encoding) throws TransformerException, XPathExpressionException {
		// the indentation is written anew
		NodeList blanks = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//text()[normalize-space()='']", doc,
				XPathConstants.NODESET);
		// Whitespace-only text nodes are dropped first so that INDENT below lays out the tree from
		// scratch instead of adding new line breaks to the old ones.
		for (int i = 0; i < blanks.getLength(); i++) {
			blanks.item(i).getParentNode().removeChild(blanks.item(i));
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// This Apache key sets the indent width to 4 spaces; the JDK's built-in transformer honors
		// it.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		// The file at path is overwritten, and the given encoding is both declared in the XML
		// header and used for the bytes.
		transformer.transform(new DOMSource(doc), new StreamResult(new File(path)));
	}

	/**
	 * Copies a resource of the jar to a file; a file that exists is left as it is
	 */
	public static void copyFile(String resourceName, String destPath) {
		File dest = new File(destPath);
		// An existing destination is never overwritten, so edits made to a copied file survive
		// later runs.
		if (dest.exists()) {
			return;
		}
		try (InputStream resource = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName)) {
			// A resource missing from the classpath is only reported on stdout, not thrown, so the
			// caller sees the same return as on success.
			if (resource == null) {
				System.out.println(Messages.getString("FileDoc.ResourceNotFound") + resourceName);
				return;
			}
			FileUtils.copyInputStreamToFile(resource, dest);
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("FileDoc.CanNotWrite") + dest.getAbsolutePath(), e);
		}
	}

	public static void SaveISfile(byte[] content, String path) {
		try {
			// writeByteArrayToFile creates missing parent folders and replaces any existing file.
			FileUtils.writeByteArrayToFile(new File(path), content);
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("FileDoc.CanNotWrite") + path, e);
		}
	}
}
