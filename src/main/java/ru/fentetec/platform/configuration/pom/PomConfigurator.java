/*
 * Generates Maven pom.xml text for several build flavours from a list of versioned artifact
 * properties and writes it to disk, plus two small rebel configuration files. Each public create
 * method picks a header source (createPomHeader, createMetaModelPomHeader, or the inline test
 * header) and passes that header and a build type to createPomXml. createPomXml filters the
 * properties by build type and renders the dependency list twice through dependencies: once as
 * dependencyManagement, and once as plain dependencies with their version lines rewritten. It then
 * appends a fixed distributionManagement footer. All XML is built by string concatenation, so each
 * fragment must close every tag it opens.
 */
package ru.fentetec.platform.configuration.pom;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.fentetec.platform.configuration.utils.FileDoc;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.PropertiesXML.Property;
import ru.fentetec.platform.configuration.utils.Utils;

/**
 * Every member is static, and no field holds mutable state. The only outside state read is
 * PropertiesXML.EXCLUDE_LIBS, PropertiesXML.excludeJAR and the parent-POM prefix.
 */
public class PomConfigurator {

	/**
	 * Build-type keys pick header sections and scope rules here. createPomXml also matches them
	 * against each property's build field, so renaming one changes which dependencies are picked
	 * up.
	 */
	private static final String BUILD_TYPE_PLTFM = "pltfm";
	private static final String BUILD_TYPE_WARS = "wars";
	private static final String BUILD_TYPE_EXPORT = "export";
	private static final String BUILD_TYPE_PROXY_JOB = "proxy-job";
	private static final String BUILD_TYPE_OSGI = "osgi";

	/**
	 * Renders one dependencies element from properties already filtered by build type.
	 * createPomXml calls it twice with the same list: addExclusions is true for the
	 * dependencyManagement copy and false for the plain copy, so both blocks list the same
	 * artifacts in the same order.
	 */
	private static String dependencies(List<Property> list, String schema, String type, boolean debug,
			boolean addExclusions) {
		String res = "		<dependencies>\n";
		for (Property property : list) {
			String groupId = property.getGroupId();
			String artifactId = property.getArtifactId();
			String versionId = property.getVersion();

			// Snapshot versions are dropped only in debug mode, and versionId must be non-null.
			// The excludeJAR lookup lower-cases the artifactId, so that list has to hold
			// lower-case names to match.
			if ((versionId.contains("-SNAPSHOT") && debug)
					|| (PropertiesXML.EXCLUDE_LIBS && PropertiesXML.excludeJAR.contains(artifactId.toLowerCase()))) {
				continue;
			}
			// These two artifacts are published per schema, so with schema ru, business-model
			// becomes business-model-ru. The proxy schema takes neither of them.
			if ("business-application".equals(artifactId) || "business-model".equals(artifactId)) {
				if (schema.equals("proxy")) {
					continue;
				} else {
					artifactId = artifactId + "-" + schema;
				}
			}
			// The parent POM already appears in the header as the parent element, so it is kept
			// out of the dependency list.
			if (artifactId.startsWith(PropertiesXML.BUSINESS_PARENT_POM_PREFIX)) {
				continue;
			}

			// Метамодель из gz файла
			if (artifactId.startsWith("metamodel-") && "ibso".equals(groupId)) {
				// Metamodel artifacts bypass the generic rendering below. They never get the OSGi
				// provided scope or the crypto-pki exclusions, and they are marked provided only
				// in the dependencyManagement pass.
				res = res + addMetaModelGZ(groupId, artifactId, versionId, addExclusions);
				continue;
			}

			// The version line is emitted with exactly four tabs, because createPomXml strips
			// versions with a regex that matches that indentation; changing it here breaks the
			// rewrite. For OSGi builds, any artifact whose name contains business-model,
			// business-application or business-runtime gets provided scope. This includes
			// schema-suffixed names, and the bundle profile's compile|runtime Embed-Dependency
			// rule then leaves these artifacts out.
			res = res + "			<dependency>\n" + "				<groupId>" + groupId + "</groupId>\n"
					+ "				<artifactId>" + artifactId + "</artifactId>\n" + "				<version>" + versionId
					+ "</version>\n"
					+ (BUILD_TYPE_OSGI.equals(type)
							&& (artifactId.contains("business-model") || artifactId.contains("business-application")
									|| artifactId.contains("business-runtime"))
									? "				<scope>provided</scope>\n"
									: "")
					+ (addExclusions && "crypto-pki".equals(artifactId)
							? "			<exclusions>\n			" + "	<exclusion>\n			"
									+ "		<groupId>com.oracle</groupId>\n"
									+ "					<artifactId>ojdbc5</artifactId>\n"
									+ "				</exclusion>\n" + "			</exclusions>\n"
							: "")
					+ "			</dependency>\n";
		}
		// The closing tag is appended even when every entry was skipped, which leaves an empty but
		// well-formed element.
		return res + "		</dependencies>\n";
	}

	/**
	 * Renders a metamodel dependency. addProvided adds provided scope, which keeps the artifact on
	 * the compile classpath but out of the packaged war. The version line uses the generic
	 * four-tab indentation, so createPomXml's version rewrite applies to it too.
	 */
	private static String addMetaModelGZ(String groupId, String artifactId, String versionId, boolean addProvided) {
		String partOne = "			<dependency>\n" + "				<groupId>" + groupId + "</groupId>\n"
				+ "				<artifactId>" + artifactId + "</artifactId>\n" + "				<version>" + versionId
				+ "</version>\n";
		String partTwo = "			</dependency>\n";
		if (addProvided) {
			return partOne + "				<scope>provided</scope>\n" + partTwo;
		} else {
			return partOne + partTwo;
		}
	}

	/**
	 * Builds a fixed header for a junit-tests project whose plugins are declared only in
	 * pluginManagement. It then delegates with type pltfm and forTest set, so properties tagged
	 * for the platform build or for tests are both included.
	 */
	public static void createTestPomXml(List<Property> versionMap, String rootPath, String schema) {
		// findFirst takes the first property with the parent prefix. When one exists, groupId is
		// inherited from the parent element; otherwise groupId ibso is written directly.
		Optional<Property> parentPom = versionMap.stream()
				.filter(property -> property.getArtifactId().startsWith(PropertiesXML.BUSINESS_PARENT_POM_PREFIX)).findFirst();
		boolean hasParentPom = parentPom.isPresent();

		String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<project>\n"
				+ "	<modelVersion>4.0.0</modelVersion>\n" + (hasParentPom
						? "	<parent>\n" + "		<groupId>ibso</groupId>\n" + "		<artifactId>"
								+ parentPom.get().getArtifactId() + "</artifactId>\n" + "		<version>"
								+ parentPom.get().getVersion() + "</version>\n" + "	</parent>\n"
						: "	<groupId>ibso</groupId>\n")
				+ "	<artifactId>junit-tests</artifactId>\n" + "	<version>2.0.1-SNAPSHOT</version>\n" + "	<properties>"
				+ "		<test.core2.includes>**/*.java</test.core2.includes>"
				+ "		<test.core2.excludes>none</test.core2.excludes>"
				+ "		<project.build.sourceEncoding>CP1251</project.build.sourceEncoding>" + "	</properties>"
				+ "	<build>\n" + "		<pluginManagement>\n" + "			<plugins>\n" + "				<plugin>\n"
				+ "					<groupId>org.codehaus.mojo</groupId>\n"
				+ "					<artifactId>exec-maven-plugin</artifactId>\n"
				+ "					<version>3.0.0</version>\n" + "				</plugin>\n"
				+ "				<plugin>\n"
				+ "					<groupId>org.apache.maven.plugins</groupId>\n"
				+ "					<artifactId>maven-compiler-plugin</artifactId>\n"
				+ "					<configuration>\n" + "						<source>1.7</source>\n"
				+ "						<target>1.7</target>\n" + "					</configuration>\n"
				+ "				</plugin>\n" + "				<plugin>\n"
				+ "					<groupId>org.apache.maven.plugins</groupId>\n"
				+ "					<artifactId>maven-surefire-plugin</artifactId>\n"
				+ "					<version>2.22.2</version>\n" + "					<configuration>\n"
				+ "						<argLine>--add-modules java.base --add-opens java.base/jdk.internal.util=ALL-UNNAMED --illegal-access=permit</argLine>\n"
				+ "						<forkMode>none</forkMode>\n" + "						<includes>\n"
				+ "							<include>${test.core2.includes}</include>\n" + "						</includes>\n"
				+ "						<excludes>\n" + "							<exclude>**/*$*.java</exclude>\n"
				+ "							<exclude>test/framework/*.java</exclude>\n"
				+ "							<exclude>${test.core2.excludes}</exclude>\n" + "						</excludes>\n"
				+ "					</configuration>\n" + "				</plugin>\n" + "				<plugin>\n"
				+ "					<groupId>com.atlassian.maven.plugins</groupId>\n"
				+ "					<artifactId>maven-clover2-plugin</artifactId>\n"
				+ "					<configuration>\n" + "						<generateHtml>true</generateHtml>\n"
				+ "						<generateXml>true</generateXml>\n"
				+ "						<generateHistorical>true</generateHistorical>\n" + "						<excludes>\n"
				+ "							<exclude>**/test/**</exclude>\n" + "						</excludes>\n"
				+ "					</configuration>\n" + "				</plugin>\n" + "				<plugin>\n"
				+ "				<groupId>org.apache.maven.plugins</groupId>\n"
				+ "				<artifactId>maven-dependency-plugin</artifactId>\n"
				+ "				<version>2.8</version>\n" + "				<configuration>\n"
				+ "					<artifactItems>\n" + "						<artifactItem>\n"
				+ "							<groupId>ibso</groupId>\n"
				+ "							<artifactId>business-runtime</artifactId>\n"
				+ "							<classifier>sources</classifier>\n"
				+ "							<outputDirectory>src/main/java</outputDirectory>\n"
				+ "							<excludes>**/META-INF/**</excludes>\n"
				+ "						</artifactItem>\n" + "						<artifactItem>\n"
				+ "							<groupId>ibso</groupId>\n"
				+ "							<artifactId>core-runtime</artifactId>\n"
				+ "							<classifier>sources</classifier>\n"
				+ "							<outputDirectory>src/main/java</outputDirectory>\n"
				+ "							<excludes>**/META-INF/**</excludes>\n"
				+ "						</artifactItem>\n" + "						<artifactItem>\n"
				+ "							<groupId>ibso</groupId>\n"
				+ "							<artifactId>core-container</artifactId>\n"
				+ "							<classifier>sources</classifier>\n"
				+ "							<outputDirectory>src/main/java</outputDirectory>\n"
				+ "							<excludes>**/META-INF/**</excludes>\n"
				+ "						</artifactItem>\n" + "						<artifactItem>\n"
				+ "							<groupId>ibso</groupId>\n"
				+ "							<artifactId>core-data-access</artifactId>\n"
				+ "							<classifier>sources</classifier>\n"
				+ "							<outputDirectory>src/main/java</outputDirectory>\n"
				+ "							<excludes>**/META-INF/**</excludes>\n"
				+ "						</artifactItem>\n" + "					</artifactItems>\n"
				+ "				</configuration>\n" + "			</plugin>\n" + "		</plugins>\n"
				+ "	</pluginManagement>\n" + "</build>\n";
		// debug is forced off here, so snapshot dependencies stay in the test POM.
		createPomXml(versionMap, rootPath, schema, header, BUILD_TYPE_PLTFM, false, true);
	}

	/**
	 * Builds the header up to the closing build element, and for OSGi also a profiles section. For
	 * example, business-application 1.2.3-SNAPSHOT with schema ru gives version 1.2.3-ru. For
	 * proxy, the platform2mca version is used with -SNAPSHOT removed and no suffix. The
	 * description keeps the unstripped version.
	 */
	private static String createPomHeader(String schema, List<Property> versionMap, String type, boolean debug) {
		// export counts as a war build, so export POMs get both the war plugin and the
		// dependency-copy plugin. pltfm gets neither plugin, though its packaging is still war.
		boolean war = BUILD_TYPE_WARS.equals(type) || BUILD_TYPE_PROXY_JOB.equals(type)
				|| BUILD_TYPE_EXPORT.equals(type);
		boolean osgi = (BUILD_TYPE_OSGI.equals(type));
		boolean export = BUILD_TYPE_EXPORT.equals(type);

		Optional<Property> parentPom = versionMap.stream()
				.filter(property -> property.getArtifactId().startsWith(PropertiesXML.BUSINESS_PARENT_POM_PREFIX)).findFirst();
		boolean hasParentPom = parentPom.isPresent();
		String version;
		if (schema.equals("proxy")) {
			version = Utils.getVersionProp(versionMap, Utils.PLATFORM2MCAVERSION).replace("-SNAPSHOT", "");
		} else {
			version = Utils.getVersionProp(versionMap, Utils.BUSINESS_APP).replace("-SNAPSHOT", "") + "-" + schema;
		}
		// Only proxy-job builds change the artifactId; every other type is published as
		// platform2mca.
		String moduleName = BUILD_TYPE_PROXY_JOB.equals(type) ? BUILD_TYPE_PROXY_JOB : "platform2mca";
		String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<project>\n"
				+ "	<modelVersion>4.0.0</modelVersion>\n"
				+ (hasParentPom
						? "	<parent>\n" + "		<groupId>ibso</groupId>\n" + "		<artifactId>"
								+ parentPom.get().getArtifactId() + "</artifactId>\n" + "		<version>"
								+ parentPom.get().getVersion() + "</version>\n" + "	</parent>\n"
						: "	<groupId>ibso</groupId>\n")
				+ "	<artifactId>" + moduleName + "</artifactId>\n" + "	<version>" + version + "</version>\n"
				+ "	<description>Platform 2 MCA version "
				+ Utils.getVersionProp(versionMap, Utils.PLATFORM2MCAVERSION)
				+ "</description>\n	<packaging>war</packaging>\n"
				+ "	<scm>\n" + "	<connection>scm:svn:http://svn.example:7382/svn/pltm2/Platform2MCA</connection>\n" + 
				"	<developerConnection>scm:svn:http://svn.example:7382/svn/pltm2/Platform2MCA</developerConnection>\n" + 
				"	</scm>\n" + 
				"	<build>\n" 
				+ "		<pluginManagement>\n" + "			<plugins>\n";

		// The war plugin settings sit in pluginManagement and apply because packaging is war. The
		// manifest gets a minute-resolution timestamp taken when this header is built, so runs in
		// different minutes produce different POM text.
		if (war || osgi) {
			result = result + "				<plugin>\n"
					+ "					<groupId>org.apache.maven.plugins</groupId>\n"
					+ "					<artifactId>maven-war-plugin</artifactId>\n"
					+ "					<version>2.0.2</version>\n" + "					<configuration>\n"
					+ "						<archive>\n" + "							<manifestEntries>\n"
					+ "								<Weblogic-Application-Version>"
					+ new SimpleDateFormat("yyyy.MM.dd.HHmm").format(Calendar.getInstance().getTime())
					+ "</Weblogic-Application-Version>\n" + "							</manifestEntries>\n"
					+ "						</archive>\n" + "						<webResources>\n"
					+ "							<resource>\n" + "								<directory>Licences</directory>\n"
					+ "								<targetPath>META-INF/Licences</targetPath>\n"
					+ "							</resource>\n";
			// OSGi wars also copy the services directory to META-INF/services and the resources
			// directory to the war root.
			if (osgi) {
				result = result + "							<resource>\n"
						+ "								<directory>services</directory>\n"
						+ "								<targetPath>META-INF/services</targetPath>\n"
						+ "							</resource>\n" + "							<resource>\n"
						+ "								<directory>resources</directory>\n"
						+ "								<targetPath>.</targetPath>\n" + "							</resource>\n";
			}
			// debug adds a local lib directory to WEB-INF/lib. The same flag makes dependencies
			// drop snapshot artifacts.
			if (debug) {
				result = result + "							<resource>\n"
						+ "								<directory>lib</directory>\n"
						+ "								<targetPath>WEB-INF/lib</targetPath>\n"
						+ "							</resource>\n";
			}
			result = result + "						</webResources>\n" + "					</configuration>\n"
					+ "				</plugin>\n";
		}

		// Export builds add two copy-dependencies executions bound to post-clean. Artifacts from
		// the two listed group ids go to export/ibso under the build directory, and every other
		// artifact goes to export/other.
		if (export) {
				result = result + "					<plugin>\r\n" + 
						"					<groupId>org.apache.maven.plugins</groupId>\r\n" + 
						"					<artifactId>maven-dependency-plugin</artifactId>\r\n" + 
						"					<version>2.8</version>\r\n" + 
						"					<dependencies>\r\n" + 
						"						<dependency>\r\n" + 
						"							<groupId>org.apache.maven.shared</groupId>\r\n" + 
						"							<artifactId>maven-shared-utils</artifactId>\r\n" + 
						"							<version>3.3.4</version>\r\n" + 
						"						</dependency>\r\n" + 
						"					</dependencies>\r\n" + 
						"					<configuration>\r\n" + 
						"						<addParentPoms>true</addParentPoms>\r\n" + 
						"					</configuration>\r\n" + 
						"					<executions>\r\n" + 
						"						<execution>\r\n" + 
						"							<id>ibso-copy</id>\r\n" + 
						"							<phase>post-clean</phase>\r\n" + 
						"							<goals>\r\n" + 
						"								<goal>copy-dependencies</goal>\r\n" + 
						"							</goals>\r\n" + 
						"							<configuration>\r\n" + 
						"								<includeGroupIds>ibso, ru.fentetec.platform</includeGroupIds>\r\n" + 
						"								<outputDirectory>${project.build.directory}/export/ibso\r\n" + 
						"								</outputDirectory>\r\n" + 
						"							</configuration>\r\n" + 
						"						</execution>\r\n" + 
						"						<execution>\r\n" + 
						"							<id>other-copy</id>\r\n" + 
						"							<phase>post-clean</phase>\r\n" + 
						"							<goals>\r\n" + 
						"								<goal>copy-dependencies</goal>\r\n" + 
						"							</goals>\r\n" + 
						"							<configuration>\r\n" + 
						"								<excludeGroupIds>ibso, ru.fentetec.platform</excludeGroupIds>\r\n" + 
						"								<outputDirectory>${project.build.directory}/export/other\r\n" + 
						"								</outputDirectory>\r\n" + 
						"							</configuration>\r\n" + 
						"						</execution>\r\n" + 
						"					</executions>\r\n" + 
						"				</plugin>\r\n";
		}
		// This closes pluginManagement and build for every type. The OSGi profiles block must
		// follow it, because profiles is a sibling of build, not a child.
		result = result + "			</plugins>\n" + "		</pluginManagement>\n" + "	</build>\n";

		// The create-bundle-manifest profile has no activation element, so it runs only when
		// selected by id. Its bundle plugin writes the manifest at process-classes into META-INF
		// beside the classes directory. The war execution at package then reads that same file, so
		// the phase order guarantees the manifest exists before packaging.
		if (osgi) {
			result = result + "	<profiles>\n" + "		<profile>\n" + "			<id>create-bundle-manifest</id>\n"
					+ "			<build>\n" + "				<plugins>\n" + "					<plugin>\n"
					+ "						<groupId>org.apache.felix</groupId>\n"
					+ "						<artifactId>maven-bundle-plugin</artifactId>\n"
					+ "						<version>2.4.0</version>\n"
					+ "						<extensions>true</extensions>\n" + "						<executions>\n"
					+ "							<execution>\n"
					+

					"								<phase>process-classes</phase>\n" + "								<goals>\n"
					+ "									<goal>manifest</goal>\n" + "								</goals>\n"
					+ "							</execution>\n" + "						</executions>\n"
					+ "						<configuration>\n" + "							<supportedProjectTypes>\n"
					+ "								<supportedProjectType>war</supportedProjectType>\n"
					+ "							</supportedProjectTypes>\n"
					+ "							<manifestLocation>${project.build.outputDirectory}/../META-INF</manifestLocation>\n"
					+ "							<instructions>\n"
					+ "								<Manifest-Version>1.0</Manifest-Version>\n"
					+ "								<Bundle-ManifestVersion>2.0</Bundle-ManifestVersion>\n"
					+ "								<Bundle-Name>${project.artifactId}</Bundle-Name>\n"
					+ "								<Bundle-SymbolicName>${project.groupId}.${project.artifactId}</Bundle-SymbolicName>\n"
					+ "								<Bundle-Description> IBSO Platform2 MCA</Bundle-Description>\n"
					+ "								<Bundle-Version>${bundle.version}</Bundle-Version>\n"
					+ "								<Bundle-ClassPath>.,WEB-INF/classes,{maven-dependencies}</Bundle-ClassPath>\n"
					+ "								<DynamicImport-Package> *</DynamicImport-Package>\n"
					+ "								<Import-Package>!org.jboss.vfs,*;resolution:=optional</Import-Package>\n"
					+ "								<Export-Package>!*</Export-Package>\n"
					+ "								<Embed-Directory>WEB-INF/lib</Embed-Directory>\n"
					+ "								<Embed-Dependency>*;scope=compile|runtime;inline=false</Embed-Dependency>\n"
					+ "								<Embed-Transitive>false</Embed-Transitive>\n"
					+ "								<Web-ContextPath>/ibso</Web-ContextPath>\n"
					+ "							</instructions>\n" + "						</configuration>\n"
					+ "					</plugin>\n" + "					<plugin>\n"
					+ "						<groupId>org.apache.maven.plugins</groupId>\n"
					+ "						<artifactId>maven-war-plugin</artifactId>\n"
					+ "						<executions>\n" + "							<execution>\n"
					+ "								<phase>package</phase>\n" + "								<goals>\n"
					+ "									<goal>war</goal>\n" + "								</goals>\n"
					+ "							</execution>\n" + "						</executions>\n"
					+ "						<configuration>\n"
					+ "							<workDirectory>${project.build.outputDirectory}</workDirectory>\n"
					+ "							<archive>\n"
					+ "								<manifestFile>${project.build.outputDirectory}/../META-INF/MANIFEST.MF</manifestFile>\n"
					+ "							</archive>\n" + "						</configuration>\n"
					+ "					</plugin>\n" +

					"				</plugins>\n" + "			</build>\n" + "		</profile>\n" + "	</profiles>\n";
		}
		return result;
	}

	/**
	 * Header for wars that carry a metamodel gz archive. Unlike createPomHeader, its plugins sit
	 * directly under build rather than in pluginManagement, so they take part in the build as
	 * declared. The version is upper-cased before -SNAPSHOT is removed, so 1.2.3-snapshot with
	 * schema ru becomes 1.2.3-ru; the schema suffix keeps its own case.
	 */
	private static String createMetaModelPomHeader(String schema, List<Property> versionMap, String type,
			boolean debug) {

		Optional<Property> parentPom = versionMap.stream()
				.filter(property -> property.getArtifactId().startsWith(PropertiesXML.BUSINESS_PARENT_POM_PREFIX)).findFirst();
		boolean hasParentPom = parentPom.isPresent();
		
		String version;
		if (schema.equals("proxy")) {
			version = Utils.getVersionProp(versionMap, Utils.PLATFORM2MCAVERSION).toUpperCase().replace("-SNAPSHOT", "");
		} else {
			version = Utils.getVersionProp(versionMap, Utils.BUSINESS_APP).toUpperCase().replace("-SNAPSHOT", "") + "-"
					+ schema;
		}
		
		// Compiler source and target follow the JVM running this generator, for example 11 on a
		// Java 11 runtime. The generated POM therefore differs between machines with different
		// Java versions.
		String jdkVersion = System.getProperty("java.specification.version");
		String moduleName = "platform2mca";
		// The metamodel copy plugin receives the upper-cased business-application version without
		// -SNAPSHOT removed, so the gz artifact is fetched at its listed version while the project
		// version is stripped.
		String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<project>\n" +
				"	<modelVersion>4.0.0</modelVersion>\n"
				+ (hasParentPom
						? "	<parent>\n" + "		<groupId>ibso</groupId>\n" + "		<artifactId>"
								+ parentPom.get().getArtifactId() + "</artifactId>\n" + "		<version>"
								+ parentPom.get().getVersion() + "</version>\n" + "	</parent>\n"
						: "	<groupId>ibso</groupId>\n")
				+ "	<artifactId>" + moduleName + "</artifactId>\n" + "	<version>" + version + "</version>\n"
				+ "	<description>IBSO Platform2 MCA</description>\n"
				+ "	<packaging>war</packaging>\n"
				+ "	<scm>\n"
				+ "	<connection>scm:svn:http://svn.example:7382/svn/pltm2/Platform2MCA</connection>\n"
				+ "	<developerConnection>scm:svn:http://svn.example:7382/svn/pltm2/Platform2MCA</developerConnection>\n"
				+ "	</scm>\n"
				+ "	<build>\n"
				+ "			<plugins>\n"
				+ createMavenDependencyPluginString(schema,
						Utils.getVersionProp(versionMap, Utils.BUSINESS_APP).toUpperCase())
				+ "				<plugin>\n"
				+ "					<groupId>org.apache.maven.plugins</groupId>\n"
				+ "					<artifactId>maven-compiler-plugin</artifactId>\n"
				+ "					<configuration>\n" + "						<source>"+jdkVersion+"</source>\n"
				+ "						<target>"+jdkVersion+"</target>\n" + "					</configuration>\n"
				+ "				</plugin>\n";

		// Same Licences and debug lib setup as createPomHeader, but with a pinned newer plugin
		// version and no OSGi resources.
		result = result + "				<plugin>\n" + "					<groupId>org.apache.maven.plugins</groupId>\n"
				+ "					<artifactId>maven-war-plugin</artifactId>\n" + "					<version>3.2.3</version>\n"
				+ "					<configuration>\n" + "						<archive>\n"
				+ "							<manifestEntries>\n"
				+ "								<Weblogic-Application-Version>"
				+ new SimpleDateFormat("yyyy.MM.dd.HHmm").format(Calendar.getInstance().getTime())
				+ "</Weblogic-Application-Version>\n" + "							</manifestEntries>\n"
				+ "						</archive>\n" + "						<webResources>\n"
				+ "							<resource>\n" + "								<directory>Licences</directory>\n"
				+ "								<targetPath>META-INF/Licences</targetPath>\n"
				+ "							</resource>\n";

		if (debug) {
			result = result + "							<resource>\n"
					+ "								<directory>lib</directory>\n"
					+ "								<targetPath>WEB-INF/lib</targetPath>\n"
					+ "							</resource>\n";
		}
		result = result + "						</webResources>\n" + "					</configuration>\n"
				+ "				</plugin>\n";

		// No profiles and no pluginManagement wrapper here: the build element closes right after
		// the plugins.
		result = result + "			</plugins>\n" +
				"	</build>\n";

		return result;
	}

	/**
	 * Copies the ibso artifact metamodel-<schema> of type gz into the exploded webapp's
	 * WEB-INF/lib as metamodel.gz; schema ru fetches metamodel-ru. This happens at
	 * prepare-package, which runs before the war plugin packs that directory.
	 */
	private static String createMavenDependencyPluginString(String schema, String version) {

		return "<plugin>\r\n" + 
				"					<groupId>org.apache.maven.plugins</groupId>\r\n" + 
				"					<artifactId>maven-dependency-plugin</artifactId>\r\n" + 
				"					<version>3.1.2</version>\r\n" + 
				"					<executions>\r\n" + 
				"						<execution>\r\n" + 
				"							<id>copy</id>\r\n" + 
				"							<phase>prepare-package</phase>\r\n" + 
				"							<goals>\r\n" + 
				"								<goal>copy</goal>\r\n" + 
				"							</goals>\r\n" + 
				"							<configuration>\r\n" + 
				"								<artifactItems>\r\n" + 
				"									<artifactItem>\r\n" + 
				"										<groupId>ibso</groupId>\r\n" + 
				"										<artifactId>metamodel-" + schema + "</artifactId>\r\n" + 
				"										<version>" + version + "</version>\r\n" + 
				"										<type>gz</type>\r\n" + 
				"										<outputDirectory>${project.build.directory}/${project.build.finalName}/WEB-INF/lib</outputDirectory>\r\n"
				+ 
				"										<destFileName>metamodel.gz</destFileName>\r\n" + 
				"									</artifactItem>\r\n" + 
				"								</artifactItems>\r\n" + 
				"							</configuration>\r\n" + 
				"						</execution>\r\n" + 
				"					</executions>\r\n" + 
				"				</plugin>\r\n";
	}
	
	/**
	 * OSGi POM with debug always off, so there is no lib web resource and snapshots are not
	 * filtered out.
	 */
	public static void createOSGIPomXml(List<Property> versionMap, String rootPath, String schema) {
		String header = createPomHeader(schema, versionMap, BUILD_TYPE_OSGI, false);
		createPomXml(versionMap, rootPath, schema, header, BUILD_TYPE_OSGI, false);
	}

	/**
	 * proxy-job POM: artifactId proxy-job, war plugin settings, and debug off.
	 */
	public static void createProxyJobWarPomXml(List<Property> versionMap, String rootPath, String schema) {
		String header = createPomHeader(schema, versionMap, BUILD_TYPE_PROXY_JOB, false);
		createPomXml(versionMap, rootPath, schema, header, BUILD_TYPE_PROXY_JOB, false);
	}

	/**
	 * Plain war POM. debug goes to both the header and the dependency list, keeping the lib
	 * resource and the snapshot filtering in step.
	 */
	public static void createWarPomXml(List<Property> versionMap, String rootPath, String schema, boolean debug) {
		String header = createPomHeader(schema, versionMap, BUILD_TYPE_WARS, debug);
		createPomXml(versionMap, rootPath, schema, header, BUILD_TYPE_WARS, debug);
	}
	
	/**
	 * Export POM: war settings plus the dependency-copy executions. Unlike wars, osgi and
	 * proxy-job, its plain dependencies keep their transitive dependencies, because createPomXml
	 * inserts the wildcard exclusion only for those three types.
	 */
	public static void createExportPomXml(List<Property> versionMap, String rootPath, String schema, boolean debug) {
		String header = createPomHeader(schema, versionMap, BUILD_TYPE_EXPORT, debug);
		createPomXml(versionMap, rootPath, schema, header, BUILD_TYPE_EXPORT, debug);
	}

	/**
	 * Uses the metamodel header but the wars dependency filter, so the needed properties must be
	 * tagged with wars.
	 */
	public static void createWarWithMetamodelPomXml(List<Property> versionMap, String rootPath, String schema, boolean debug) {
		String header = createMetaModelPomHeader(schema, versionMap, BUILD_TYPE_WARS, debug);
		createPomXml(versionMap, rootPath, schema, header, BUILD_TYPE_WARS, debug);
	}

	/**
	 * Platform POM: a header without war plugin settings, dependencies tagged pltfm, and debug
	 * off.
	 */
	public static void create2MCAPomXml(List<Property> versionMap, String rootPath, String schema) {
		String header = createPomHeader(schema, versionMap, BUILD_TYPE_PLTFM, false);
		createPomXml(versionMap, rootPath, schema, header, BUILD_TYPE_PLTFM, false);
	}
	
	/**
	 * Convenience overload with debug and forTest both off.
	 */
	public static void createPomXml(List<Property> versionMap, String rootPath, String schema, String header,
			String type) {
		createPomXml(versionMap, rootPath, schema, header, type, false);
	}

	/**
	 * Overload with forTest off, so only properties whose build field contains type are used.
	 */
	public static void createPomXml(List<Property> versionMap, String rootPath, String schema, String header,
			String type, boolean debug) {
		createPomXml(versionMap, rootPath, schema, header, type, debug, false);
	}

	/**
	 * The filter keeps properties whose build field contains type, or contains test when forTest
	 * is set. The management pass keeps versions and the crypto-pki exclusion. In the plain pass
	 * the regex replaces each four-tab version line: with a wildcard exclusion for osgi, wars and
	 * proxy-job, and with nothing for pltfm and export. For wars, an entry g:a therefore keeps
	 * only groupId, artifactId and the wildcard exclusion, and takes its version from
	 * dependencyManagement.
	 */
	public static void createPomXml(List<Property> versionMap, String rootPath, String schema, String header,
			String type, boolean debug, boolean forTest) {
		// Fixed footer naming the deployment repository for releases and snapshots. It also closes
		// the project element, so it has to be appended last.
		String end = "	<distributionManagement>\n" + "		<repository>\n"
				+ "			<id>repo.example</id>\n" + "			<name>repo.example</name>\n"
				+ "			<url>http://repo.example:8080/artifactory/tya4</url>\n" + "		</repository>\n"
				+ "		<snapshotRepository>\n" + "			<id>repo.example</id>\n"
				+ "			<name>repo.example</name>\n" + "			<url>http://repo.example:8080/artifactory/tya4</url>\n"
				+ "		</snapshotRepository>\n" + "	</distributionManagement>\n" + "</project>";

		List<Property> dependenciesTypeList = versionMap.stream().filter(
				pr -> pr.getBuild().contains(type) || (forTest && pr.getBuild().contains("test")))
				.collect(Collectors.toList());
		String dependencies = dependencies(dependenciesTypeList, schema, type, debug, false);
		String dependenciesManagement = dependencies(dependenciesTypeList, schema, type, debug, true);
		
		// Versions are managed in dependencyManagement, so they are stripped from the plain dependency list
		String result = header 
				+ "	<dependencyManagement>\n" + dependenciesManagement + "	</dependencyManagement>\n" 
				+ dependencies.replaceAll("				<version>.*?</version>",  (BUILD_TYPE_OSGI.equals(type) || BUILD_TYPE_WARS.equals(type) || BUILD_TYPE_PROXY_JOB.equals(type))?
						"				<exclusions>\n" + 
						"					<exclusion>\n" + 
						"						<groupId>*</groupId>\n" + 
						"						<artifactId>*</artifactId>\n" + 
						"					</exclusion>\n" + 
						"				</exclusions>"
						:"")
				+ end;

		// The text is encoded with the JVM's default charset, and rootPath is passed as the target
		// file path, the same way the rebel methods pass a bare file name.
		FileDoc.SaveISfile(result.getBytes(), rootPath);
	}

	/**
	 * Writes rebel.xml with one classpath directory, <schema>/target/classes, under the
	 * rebel.workspace.path placeholder, which is left unresolved in the text. With schema ru the
	 * entry is ${rebel.workspace.path}/ru/target/classes.
	 */
	public static void createJRebelXml(String schema) {
		String rebel = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<application xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.zeroturnaround.com\" xsi:schemaLocation=\"http://www.zeroturnaround.com http://www.zeroturnaround.com/alderaan/rebel-2_0.xsd\">\n"
				+ "	<classpath>\n" + "		<dir name=\"${rebel.workspace.path}/" + schema
				+ "/target/classes\"></dir>\n" + "	</classpath>\n" + "</application>";
		FileDoc.SaveISfile(rebel.getBytes(), "rebel.xml");
	}

	/**
	 * Writes rebel-remote.xml with the given artifact as its id, inserted verbatim without XML
	 * escaping.
	 */
	public static void createJRebelRemoteXml(String artifact) {
		String remote = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<rebel-remote>\n" + "    <id>" + artifact
				+ "</id>\n" + "</rebel-remote>\n";
		FileDoc.SaveISfile(remote.getBytes(), "rebel-remote.xml");
	}
}
