/*
 * Builds build configuration files from collected artifact coordinates: a build.properties file,
 * an Ant script that downloads jars through Maven, or an Ant build or war script. init collects
 * Property records in this order: from a given POM name or a module-list XML file, then from an
 * effective POM generated for a parent POM, then from enabled database rows for the schema. It
 * then picks a writer by the save path's name. Each writer reads a template resource, splices in
 * generated text and saves it through Utils. init sets the static REPO_URL, which the script
 * writers embed, so init must run before them.
 */
package ru.fentetec.platform.configuration.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.util.Strings;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertiesXML {
public static final String BUSINESS_PARENT_POM_PREFIX = "platform-parent-pom-";
public static final String CFT_LIB = "cft.lib.dir";
public static final String LIB = "lib.dir";
public static final String CFT_LIB_SOURCE = "cft.lib.source.dir";
/**
 * Reassigned on every init call from GlobalSettings.xml and embedded as the -DrepoUrl argument of
 * each generated Maven exec block.
 */
public static String REPO_URL = "";
public static final String GET_XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";
public static final String TYPE_buildProperties = "build.properties";
public static final String BUILD_WAR = "build_war.xml";
private static String DOWNLOAD_JAR_XML = "download_jar.xml";
/**
 * When true and the schema is "proxy", the download script leaves out artifacts whose lowercased
 * artifactId appears in excludeJAR.
 */
public static boolean EXCLUDE_LIBS = false;
/**
 * Tags given to the business-application and business-model entries read from POM properties; with
 * "wars" and "osgi" present, those entries reach the war download script only through the
 * business-model exception.
 */
private static final List<String> DEPENDENCIES_LIST_TAGS = Arrays.asList("osgi","wars","proxy-job");

/**
 * Artifact coordinates plus build tags; equality and hashing use groupId and artifactId only.
 */
public static class Property {

	public String groupId;
	public String artifactId;
	public String version;
	/**
	 * Tags that decide which generated script includes the artifact, such as "wars", "osgi", "app"
	 * or "java_libs".
	 */
	public List<String> build;

	protected Property(String groupId, String artifactId, String version) {
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
		this.build = new ArrayList<String>();
	}

	/**
	 * Stores the given list as is; getAppliedJavaClasses passes one list to every row it reads, so
	 * adding a tag to one of those entries affects all of them.
	 */
	protected Property(String groupId, String artifactId, String version, List<String> build) {
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
		this.build = build;
	}

	public Property() {
		this.groupId = "";
		this.artifactId = "";
		this.version = "";
		this.build = new ArrayList<String>();
	}

	public String getGroupId() {
		return groupId;
	}

	public String getArtifactId() {
		return artifactId;
	}

	public String getVersion() {
		return version;
	}

	public List<String> getBuild() {
		return build;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setArtifactId(String artifactId) {
		this.artifactId = artifactId;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setBuild(List<String> build) {
		this.build = build;
	}

	/**
	 * Version and build are ignored, so "g:a:1.0" equals "g:a:2.0"; in a HashSet the first one
	 * added is kept. super.equals is Object identity.
	 */
	@Override
	public boolean equals(Object other) {
		if (super.equals(other)) {
			return true;
		}
		if (other instanceof Property) {
			Property otherProperty = (Property) other;
			boolean isGroupIdsEqual = Objects.equals(groupId, otherProperty.groupId);
			boolean isArtifactIdsEqual = Objects.equals(artifactId, otherProperty.artifactId);
			return isGroupIdsEqual && isArtifactIdsEqual;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		// Evaluates to 31 + hash(groupId) + hash(artifactId), with null counting as 0, so two null
		// ids give 31; it uses only the fields equals compares.
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode())
				+ ((artifactId == null) ? 0 : artifactId.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Produces text such as "ibso:core:1.0 - [wars, osgi]".
		return String.format("%s:%s:%s - [%s]", groupId, artifactId, version, build.toString());
	}
}

/**
 * Names are lowercase because createDownloadJarXml lowercases the artifactId before the lookup.
 */
public static List<String> excludeJAR = Arrays.asList(
	"xmlparserv2",
	"ucp",
	"osdt_core",
	"osdt_cert",
	"orai18n",
	"oraclepki",
	"ojdbc6",
	"ojdbc7",
	"ojdbc8",
	"xdb");

/**
 * Keeps duplicates, because the collection used is an ArrayList.
 */
public List<Property> init(String version, String pathSave, String schema, String pomName) {
	return init(version, pathSave, schema, pomName, false);
}

public List<Property> init(String version, String pathSave, String schema, String pomName, boolean uniqueVersionsOnly) {
	REPO_URL = Utils.getRepoUrl("GlobalSettings.xml");
	boolean hasParentPom = false;
	// A HashSet drops later entries that have the same groupId and artifactId and loses file
	// order; an ArrayList keeps every entry in the order added.
	Collection<Property> properties = uniqueVersionsOnly ? new HashSet<Property>() : new ArrayList<Property>();
	Property pomProperty = null;
	if (pomName != null) {
		// With a POM name, the version argument is taken as a file name with ".xml" stripped, so
		// "1.2.3.xml" becomes version "1.2.3", and no module list is parsed.
		pomProperty = new Property("ibso", pomName, version.replace(".xml", ""));
		properties.add(pomProperty);
	} else {
		Collection<Property> parsed = parseXml(version);
		if (parsed != null) {
			properties.addAll(parsed);
		}
		// Returning null tells the caller nothing was written; this happens when the file can't be
		// parsed or has no module with a versionModule.
		if (properties.isEmpty()) {
			File f = new File(version);
			System.out.println(Messages.getString("PropertiesXML.CanNotOpen")  + version + Messages.getString("PropertiesXML.In") + f.getAbsolutePath());
			return null;
		}
		// The first artifactId starting with the parent prefix becomes the parent POM; with an
		// ArrayList this is the first match in file order.
		Optional<Property> parentPom = properties.stream()
				.filter(property -> property.getArtifactId().startsWith(BUSINESS_PARENT_POM_PREFIX)).findFirst();
		if (parentPom.isPresent())
			pomProperty = parentPom.get();
	}
	// The steps must run in this order: the parent POM is downloaded, then the effective POM is
	// generated, then the fixed file effective_pom.xml in the working directory is parsed.
	// parsePom returns an empty collection when that file is missing.
	if (pomProperty != null) {
		Utils.downloadParentPom(pomProperty);
		Utils.generateEffectivePom(pomProperty);
		properties.addAll(parsePom("effective_pom.xml"));
		hasParentPom = true;
	}
	// Database entries are added last, so in a HashSet they never replace earlier entries with the
	// same coordinates.
	properties.addAll(getAppliedJavaClasses(schema, uniqueVersionsOnly));
	// The build.properties check comes first; the fallback writer uses only the path and the
	// schema, not the collected properties.
	if (pathSave.contains(TYPE_buildProperties)) {
		createBuildProperties(properties, pathSave);
	} else if (pathSave.contains(DOWNLOAD_JAR_XML)) {
		createDownloadJarXml(properties, pathSave, schema, hasParentPom);
	} else {
		createBuildXml(pathSave, schema);
	}
	return new ArrayList<Property>(properties);
}

/**
 * Loads the template named by the part of resourceName after its first '/', with "_war" removed;
 * for example "out/build_war.xml" loads "build.xml". A name without '/' is used whole, since
 * indexOf gives -1 and the substring starts at 0.
 */
private void createBuildXml(String resourceName, String schema) {
	// getting name of dependency-plugin through os specify
	String maven;
	// On Windows, mvn is started through "cmd /c"; elsewhere it is run directly.
	if (System.getProperty("os.name").contains("Windows") || System.getProperty("os.name").contains("windows")) {
		maven = "		<exec dir=\".\" executable=\"cmd\">\n"
				+ "			<arg value=\"/c\"/>\n"
				+ "			<arg value=\"mvn\"/>\n";
	} else {
		maven = "		<exec dir=\".\" executable=\"mvn\">\n";
	}
	// format dependency-plugin for some module
	String execModule = maven + "			<arg value=\"-B\" />\n"
			+ "			<arg value=\"org.apache.maven.plugins:maven-dependency-plugin:2.4:get\" />\n"
			+ "			<arg value=\"-DrepoUrl=" + REPO_URL + "\" />\n"
			+ "			<arg value=\"-Dartifact=groupId:artifactId:artifactId-version\" />\n"
			+ "			<arg value=\"-Ddest=${" + LIB + "}/artifactId-artifactId-version.jar\" />\n"
			+ "			<arg value=\"-Dtransitive=false\" />\n"
			+ "		</exec>\n";
	// For "proxy" the war file is named from ${platform2mca-version-version}; otherwise it is
	// named from ${platform2mca-version}-${schema}.
	String warTarget = "	<target depends=\"build\" description=\"create_war\" name=\"create_build\">\n"
			+ "		<war destfile=\"platform2mca-" + ( schema.equals("proxy") ? "${platform2mca-version-version}" : "${platform2mca-version}-${schema}") + ".war\" webxml=\"src/main/webapp/WEB-INF/web.xml\">\n"
			+ "			<fileset dir=\".\" includes=\"version.info\"/>\n"
			+ "			<fileset dir=\"src/main/webapp\" includes=\"**/*.*\"/>\n"
			+ "			<zipfileset dir=\".\" includes=\"Licences/*\" prefix=\"META-INF\"/>\n"
			+ "			<classes dir=\"target/classes\"/>\n"
			+ "			<lib dir=\"${" + LIB + "}\" includes=\"*.jar\"/>\n"
			+ "		</war>\n"
			+ "	</target>\n";
	// work with fileText
	String fileText = "";
	String businessModelModule = "";
	String result = "";
	String modules = ""; // modules with dependencies
	String NL = System.getProperty("line.separator");
	InputStream fileIS = Thread.currentThread().getContextClassLoader()
			.getResourceAsStream(resourceName.substring(resourceName.indexOf("/") + 1).replace("_war", ""));
	try (fileIS) {
		// Bytes are decoded with the platform default charset.
		fileText = new String(fileIS.readAllBytes());
	} catch (IOException e) {
		throw new RuntimeException(e.getMessage());
	}
	if (!schema.equals("proxy")) {
		// Placeholders must be replaced in this order, because "artifactId" is a prefix of
		// "artifactId-version". For schema "abc" this gives
		// -Dartifact=ibso:business-model-abc:${business-model-version} and the destination
		// business-model-abc-${business-model-version}.jar.
		businessModelModule = execModule.replace("artifactId-version", "${business-model-version}")
				.replace("artifactId", "business-model-" + schema).replace("groupId", "ibso");
	}
	// The template's plain mvn exec opening is swapped for the OS-specific one; on non-Windows
	// systems the two texts are identical.
	fileText = fileText.replace("		<exec dir=\".\" executable=\"mvn\">" + NL, maven);
	// Non-war templates get compiler arguments after the classpath reference; war templates have
	// their CRLF-terminated create_build target replaced by warTarget.
	if (!resourceName.contains("build_war"))
		fileText = fileText.replace(
				"<classpath refid=\"lib_path.classpath\"/>",
				"<classpath refid=\"lib_path.classpath\"/>" + NL
						+ "		<compilerarg value=\"-Xms1024m -Xmx1024m -XX:MaxPermSize=380m -nowarn\"/>");
	else
		fileText = fileText.replace(
				"	<target description=\"compile project with Eclipse compiler\" name=\"create_build\">\r\n"
						+ "		<property name=\"build.compiler\" value=\"org.eclipse.jdt.core.JDTCompilerAdapter\"/>\r\n"
						+ "		<antcall target=\"build\"/>\r\n	</target>",
				warTarget);
	// create file from dependencies
	result = modules + businessModelModule +
			"	</target>" +
			NL + "</project>";
	// The closing target and project must be tab, "</target>", CRLF, "</project>" to match; if
	// they don't, the template is saved without the inserted module block.
	result = fileText.replace("	</target>\r\n</project>", result);
	Utils.SaveISfile(result.getBytes(), resourceName);

}

/**
 * Loads the template named by the part after the first '/', with "war_" removed; for example
 * "x/war_download_jar.xml" loads "download_jar.xml".
 */
private void createDownloadJarXml(Collection<Property> properties, String resourceName, String schema,
		boolean hasParentPom) {
	// getting name of dependency-plugin through os specify
	String maven;
	if (System.getProperty("os.name").contains("Windows") || System.getProperty("os.name").contains("windows")) {
		maven = "		<exec dir=\".\" executable=\"cmd\">\n"
				+ "			<arg value=\"/c\"/>\n"
				+ "			<arg value=\"mvn\"/>\n";
	} else {
		maven = "			<exec dir=\".\" executable=\"mvn\">\n";
	}
	// format dependency-plugin for some module
	String execModule = maven + "			<arg value=\"-B\" />\n"
			+ "			<arg value=\"org.apache.maven.plugins:maven-dependency-plugin:2.4:get\" />\n"
			+ "			<arg value=\"-DrepoUrl=" + REPO_URL + "\" />\n"
			+ "			<arg value=\"-Dartifact=groupId:artifactId:artifactId-version\" />\n"
			+ "			<arg value=\"-Ddest=${" + LIB + "}/artifactId-artifactId-version.jar\" />\n"
			+ "			<arg value=\"-Dtransitive=false\" />\n"
			+ "		</exec>\n";
	// work with fileText
	String fileText = "";
	String result = "";
	String modules = ""; // modules with dependencies
	String NL = System.getProperty("line.separator");
	InputStream fileIS = Thread.currentThread().getContextClassLoader()
			.getResourceAsStream(resourceName.substring(resourceName.indexOf("/") + 1).replace("war_", ""));
	try (fileIS) {
		fileText = new String(fileIS.readAllBytes());
	} catch (IOException e) {
		throw new RuntimeException(e.getMessage());
	}
	for (Property property : properties) {
		String groupId = property.getGroupId();
		String artifactId = property.getArtifactId();
		String version = property.getVersion();
		// The artifact gets a schema suffix; with schema "abc" it becomes "business-model-abc".
		if ("business-model".equals(artifactId)) {
			artifactId += "-" + schema;
		}

		// Since && binds tighter than ||, an entry qualifies through any one of these: a war
		// script entry tagged "wars" with groupId "ibso" and no "osgi" tag unless it is
		// business-model; a non-war script entry tagged "app"; a "java_libs" entry; or any entry
		// when a parent POM was used. It must also pass the exclusion test: with EXCLUDE_LIBS on
		// and schema "proxy", "OJDBC8" lowercases to "ojdbc8" and is skipped.
		if (((property.build.contains("wars") && resourceName.contains("war_"))
				&& (!property.build.contains("osgi") || artifactId.contains("business-model"))
				&& "ibso".equals(groupId)
				|| (property.build.contains("app") && !resourceName.contains("war_"))
				|| (property.build.contains("java_libs"))
				|| hasParentPom)
				&& (!EXCLUDE_LIBS || !"proxy".equals(schema) || !excludeJAR.contains(artifactId.toLowerCase())
				)) {
			// Uses the same replacement order as in createBuildXml, so the version goes in before
			// the bare artifactId is replaced.
			modules = modules
					+ execModule
					.replace("artifactId-version", version)
					.replace("artifactId", artifactId)
					.replace("groupId", groupId);
		}
	}
	// create file from dependencies
	result = modules +
			"	</target>" +
			NL + "</project>";
	result = fileText.replace("	</target>\r\n</project>", result);
	Utils.SaveISfile(result.getBytes(), resourceName);
}

public Collection<Property> getAppliedJavaClasses(String schema, boolean uniqueVersionsOnly) {
	Collection<Property> result = uniqueVersionsOnly ? new HashSet<Property>() : new ArrayList<Property>();
	// Returns an empty collection for a null schema or for "proxy".
	if ((schema != null) && (!schema.equals("proxy"))) {
		// read bd get java libs
		String sql = "select * from Z#java_libs";
		List<String> build = new ArrayList<String>();
		build.add("java_libs");
		String[] config = SettingHelper.parseConfig(schema);
		try {
			// A failure to load the driver ends the whole JVM with status 1, even when the schema
			// config is missing.
			Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		// The config array holds the URL, the user and an encrypted password; the password is
		// decrypted just before connecting.
		if (config != null) {
			String url = config[0];
			String user = config[1];
			String pass = config[2];
			try (Connection connection = DriverManager.getConnection(url, user, Utils.decrypt(pass));
					PreparedStatement st = connection.prepareCall(sql); ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					// Only enabled rows are kept; each shares the "java_libs" list, so
					// createDownloadJarXml always includes them.
					if (rs.getBoolean("C_ENABLED")) {
						String group_id = rs.getString("C_GROUPID");
						String artifact_id = rs.getString("C_ARTIFACTID");
						String version = rs.getString("C_VERSION");
						result.add(new Property(group_id, artifact_id, version, build));
					}
				}

			} catch (SQLException e) {
				// On an SQL error the message is printed and the rows read so far are returned.
				System.out.println(Messages.getString("PropertiesXML.CanNotGetJavaLibsList"));
			}
		}
	}
	return result;
}

private void createBuildProperties(Collection<Property> properties, String pathSave) {
	// crete header
	Document doc = Utils.getParseDoc("GlobalSettings.xml", false);
	if (doc == null) {
		File f = new File("GlobalSettings.xml");
		System.out.println(Messages.getString("PropertiesXML.CanNotOpenGlobalSettingsIn") + f.getAbsolutePath());
		return;
	}
	// Library paths are absolute, built from the working directory with backslashes turned into
	// forward slashes.
	String root_dir = new File("").getAbsolutePath().replace("\\", "/");
	// Both source and target use the running JVM's specification version, for example "17".
	String jdkVersion = System.getProperty("java.specification.version");
	String header = "### for svn trunk\n"
			+ "#Root\n" + "was_folder=" + Utils.getWarsFolder(doc) + '\n'
			+ "repoUrl=" + Utils.getRepoUrl(doc) + '\n'
			+ "M2_REPO=" + Utils.getM2Repo(doc) + '\n'
			+ LIB + "=" + root_dir + "/lib\n" + CFT_LIB + "=" + root_dir + "/lib/CFT" + '\n'
			+ CFT_LIB_SOURCE + "=" + root_dir + "/Lib_Sources"
			+ '\n' + "#Settings "
			+ '\n' + "environment=env "
			+ '\n' + "debuglevel=source,lines,vars"
			+ '\n' + "target=" + jdkVersion
			+ '\n' + "source=" + jdkVersion
			+ '\n';
	// crete properties for Business artifacts
	String textIBSO = "#>>> build.properties synchronization >>>\n";
	String textLibs = "#Libs\n";
	String textOther = "#Other_no_groupId\n";
	String textModules = "#Modules\n";
	// The first matching branch wins. "ibso" entries go to the IBSO section whatever their
	// version. Group "org.x" with version "1.0" goes to Libs. Group "org.x" with "1.0-DEV" falls
	// through to Other. An empty group with "2.0-PROD" goes to Modules.
	for (Property pr : properties) {
		if ("ibso".equalsIgnoreCase(pr.groupId)) {
			textIBSO = textIBSO + pr.artifactId + "-version=" + pr.version + '\n';
		} else if (!pr.groupId.isEmpty() && !pr.version.contains("DEV") && !pr.version.contains("PROD")) {
			textLibs = textLibs + pr.artifactId + "-version=" + pr.version + '\n';
		} else if ((pr.groupId.isEmpty() && pr.version.contains("DEV")) || pr.version.contains("PROD")) {
			textModules = textModules + pr.artifactId + "-version=" + pr.version + '\n';
		} else if (!pr.artifactId.isEmpty() && !pr.version.isEmpty()) {
			textOther = textOther + pr.artifactId + "-version=" + pr.version + '\n';
		} else {
			System.out.println(Messages.getString("PropertiesXML.UnknownModule") + pr.groupId + "-" + pr.artifactId + "-" + pr.version + Messages.getString("PropertiesXML.Error"));
		}
	}
	// cteate file from props
	String result = header + '\n' + textModules + '\n' + textIBSO + '\n' + textOther + '\n' + textLibs;
	Utils.SaveISfile(result.getBytes(), pathSave);
}

public Collection<Property> parseXml(String path) {
	Collection<Property> properties = new ArrayList<Property>();
	// open doc
	Document doc = Utils.getParseDoc(path, false);
	if (doc == null) {
		File f = new File(path);
		System.out.println(Messages.getString("PropertiesXML.CanNotOpen") + path + Messages.getString("PropertiesXML.In")+ f.getAbsolutePath());
		// Returns null instead of an empty collection, so init can tell an unreadable file from an
		// empty one.
		return null;
	}
	// Only direct children of the first properties element are read.
	Node root = doc.getElementsByTagName("properties").item(0);
	NodeList prop = root.getChildNodes();
	for (int i = 0; i < prop.getLength(); i++) {
		Property property = new Property();
		Node child = prop.item(i);
		// The tag name is compared case-insensitively. A build attribute of "wars; osgi" splits
		// and trims to [wars, osgi]; any other attribute is ignored.
		if ("module".equalsIgnoreCase(child.getNodeName())) {
			NamedNodeMap attrs = child.getAttributes();
			for (int j = 0; j < attrs.getLength(); j++) {
				Node attr = attrs.item(j);
				String name = attr.getNodeName();
				String value = attr.getTextContent();
				if ("build".equals(name)) {
					for (String tag : value.split(";")) {
						property.build.add(tag.trim());
					}
				} else if ("versionModule".equals(name)) {
					property.version = value;
				} else if ("groupId".equals(name)) {
					property.groupId = value;
				} else if ("artifactId".equals(name)) {
					property.artifactId = value;
				}
			}
			// Modules without a non-blank versionModule are dropped.
			if (!Strings.isBlank(property.version)) {
				properties.add(property);
			}
		}
	}
	return properties;
}

public Collection<Property> parsePom(String path) {
	Collection<Property> properties = new ArrayList<Property>();
	// open doc
	Document doc = Utils.getParseDoc(path, false);
	if (doc == null) {
		File f = new File(path);
		System.out.println(Messages.getString("PropertiesXML.CanNotOpen") + path + Messages.getString("PropertiesXML.In") + f.getAbsolutePath());
		return properties;
	}
	// Matches dependency elements anywhere in the document, including those under dependency
	// management.
	NodeList elementsByTagName = doc.getElementsByTagName("dependency");
	for (int dep = 0; dep < elementsByTagName.getLength(); dep++) {
		Node root = elementsByTagName.item(dep);
		NodeList prop = root.getChildNodes();
		Property property = new Property();
		for (int i = 0; i < prop.getLength(); i++) {
			Node child = prop.item(i);
			String name = child.getNodeName();
			String value = child.getTextContent();
			if ("version".equals(name)) {
				// Brackets are removed, so the range "[1.2.3]" becomes "1.2.3".
				property.version = value.replaceAll("\\[|\\]", "");
			} else if ("groupId".equals(name)) {
				property.groupId = value;
			} else if ("artifactId".equals(name)) {
				property.artifactId = value;
			}
		}
		if (!Strings.isBlank(property.version)) {
			properties.add(property);
		}
	}
	// Every element child of any properties element becomes an "ibso" entry named by its tag;
	// whitespace text nodes are skipped.
	elementsByTagName = doc.getElementsByTagName("properties");
	for (int dep = 0; dep < elementsByTagName.getLength(); dep++) {
		Node root = elementsByTagName.item(dep);
		NodeList prop = root.getChildNodes();
		for (int i = 0; i < prop.getLength(); i++) {
			Node child = prop.item(i);
			if (child.getNodeType() == Node.TEXT_NODE) {
				continue;
			}
			Property property = new Property();
			property.groupId = "ibso";
			property.version = child.getTextContent();
			property.artifactId = child.getNodeName();
			// business-application gets osgi, wars, proxy-job and pltfm; business-model gets the
			// first three.
			if ("business-application".equals(property.artifactId) || "business-model".equals(property.artifactId)) {
				property.build.addAll(DEPENDENCIES_LIST_TAGS);
				if ("business-application".equals(property.artifactId)) {
					property.build.add("pltfm");
				}
			}
			// Unlike dependencies, these entries are added even when their text is blank.
			properties.add(property);
		}
	}
	return properties;
}
}
