/*
 * Maps an entity's system id to a classpath resource of the same name through the context class
 * loader. When no such resource exists, it falls back to an empty input.
 */
package ru.fentetec.platform.buildmanager.utils;

import java.io.InputStream;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves external DTDs from the jar's resources, never from the network
 */
public class CustomEntityResolver implements EntityResolver {

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		if (systemId != null) {
			// For systemId a/b/c.dtd the name is c.dtd; an id without a slash is used whole, since
			// lastIndexOf gives -1 and the substring starts at 0.
			String name = systemId.substring(systemId.lastIndexOf('/') + 1);
			InputStream resource = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
			if (resource != null) {
				InputSource source = new InputSource(resource);
				source.setSystemId(systemId);
				return source;
			}
		}
		return new InputSource(new StringReader(""));
	}
}
