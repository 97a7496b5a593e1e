/*
 * Static helpers for the build steps: reading tags of GlobalSettings.xml, config_orm.xml and pom
 * files, choosing module versions, packing and unpacking archives, and running Maven, Ant, java
 * and user scripts through the system shell. Every external run goes through exec, which echoes
 * the command and its merged output and returns the exit code. A non-zero code from execProgram
 * and several download helpers sets the public error flag instead of throwing; nothing in this
 * class clears it, so callers check it after a series of steps.
 */
package ru.fentetec.platform.configuration.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utils {

	public static final String BUSINESS_APP = "business-application";
	public static final String BUSINESS_MODEL = "business-model";
	public static final String PLATFORM2MCA = "platform2mca";
	public static final String PLATFORM2MCAVERSION = "platform2mca-version";

	private static final String GLOBAL_SETTINGS = "GlobalSettings.xml";
	private static final String CONFIG_ORM = "config_orm.xml";
	/**
	 * Batch mode keeps Maven non-interactive; the trailing space lets goals and options be
	 * appended directly.
	 */
	private static final String MVN = "mvn -B ";
	/**
	 * -U forces Maven to check remote repositories again, and transitive=false fetches only the
	 * named artifact.
	 */
	private static final String MVN_GET = MVN + "-U org.apache.maven.plugins:maven-dependency-plugin:2.4:get -Dtransitive=false";
	private static final String MVN_DEPLOY = MVN + "org.apache.maven.plugins:maven-deploy-plugin:3.1.2:deploy-file";
	/**
	 * parseConfig fills its result in this order, so index 0 is driver and index 6 is url.
	 */
	private static final String[] CONNECTION_TAGS = { "driver", "server", "port", "database", "user", "psw", "url" };

	/** set when a program that Utils runs ends with a non-zero code */
	public static boolean error = false;

	// GlobalSettings.xml

	public static String getRepoUrl(String path) {
		Document doc = getParseDoc(path, false);
		// A null document from getParseDoc gives null instead of a lookup.
		return doc == null ? null : getRepoUrl(doc);
	}

	public static String getRepoUrl(Document doc) {
		return getTagText(doc, "repoUrl");
	}

	public static String getWarsFolder(Document doc) {
		return getTagText(doc, "wars_folder");
	}

	public static String getM2Repo(Document doc) {
		return getTagText(doc, "M2_REPO");
	}

	private static String getTagText(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		// Only the first matching element anywhere in the document counts; absent, empty or blank
		// text all give null, so "<repoUrl> </repoUrl>" reads as missing.
		String text = nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
		return text.isEmpty() ? null : text;
	}

	private static String getSettingsRepoId() {
		Document doc = getParseDoc(GLOBAL_SETTINGS, false);
		return doc == null ? null : getTagText(doc, "repoId");
	}

	/**
	 * Points the pom's repositories and distributionManagement at the repository of the settings and gives the
	 * platform2mca artifact the version mca
	 */
	public static void changeRepoPom(String pom, String settings, String mca) {
		Document settingsDoc = getParseDoc(settings, false);
		Document pomDoc = getParseDoc(pom, false);
		if (settingsDoc == null || pomDoc == null) {
			System.out.println(Messages.getString("Utils.CanNotChangeRepository") + pom);
			return;
		}
		// Every repository and snapshotRepository element anywhere in the pom gets the settings'
		// repoId and repoUrl; a value the settings lack is null, and setTextContent(null) leaves
		// that child empty.
		for (String tag : new String[] { "repository", "snapshotRepository" }) {
			NodeList repositories = pomDoc.getElementsByTagName(tag);
			for (int i = 0; i < repositories.getLength(); i++) {
				setChildText((Element) repositories.item(i), "id", getTagText(settingsDoc, "repoId"));
				setChildText((Element) repositories.item(i), "url", getRepoUrl(settingsDoc));
			}
		}
		NodeList artifactIds = pomDoc.getElementsByTagName("artifactId");
		for (int i = 0; i < artifactIds.getLength(); i++) {
			// A null or empty mca leaves every version as it is; otherwise the version beside each
			// platform2mca artifactId, in a dependency or the project itself, is replaced.
			if (PLATFORM2MCA.equals(artifactIds.item(i).getTextContent().trim()) && mca != null && !mca.isEmpty()) {
				setChildText((Element) artifactIds.item(i).getParentNode(), "version", mca);
			}
		}
		try {
			FileDoc.writeToFile(pomDoc, pom, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("Utils.CanNotChangeRepository") + pom, e);
		}
	}

	private static void setChildText(Element parent, String tag, String text) {
		// Only direct children are touched, each one with the tag rather than just the first, and
		// a missing child is not created.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (tag.equals(child.getNodeName())) {
				child.setTextContent(text);
			}
		}
	}

	public static String getDeployUrl(String pom) {
		return getDistributionRepository(pom, "url");
	}

	public static String getRepoId(String pom) {
		return getDistributionRepository(pom, "id");
	}

	private static String getDistributionRepository(String pom, String tag) {
		Document doc = getParseDoc(pom, false);
		if (doc == null || doc.getElementsByTagName("distributionManagement").getLength() == 0) {
			return null;
		}
		Element distribution = (Element) doc.getElementsByTagName("distributionManagement").item(0);
		NodeList repositories = distribution.getElementsByTagName("repository");
		// The release repository wins when distributionManagement has one; snapshotRepository is
		// read only otherwise, and only the first distributionManagement is used.
		Element repository = (Element) (repositories.getLength() > 0 ? repositories
				: distribution.getElementsByTagName("snapshotRepository")).item(0);
		return repository.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	// versions

	public static String getVersionProp(List<PropertiesXML.Property> list, String artifactId) {
		PropertiesXML.Property property = getArtifactIdProperty(list, artifactId);
		// A missing artifact yields an empty string, not null, which downloadTool relies on.
		return property == null ? "" : property.getVersion();
	}

	public static PropertiesXML.Property getArtifactIdProperty(List<PropertiesXML.Property> list, String artifactId) {
		for (PropertiesXML.Property property : list) {
			if (artifactId.equals(property.getArtifactId())) {
				return property;
			}
		}
		return null;
	}

	/**
	 * Modules of a versions file with the build tag and the group; business-model and business-application are left
	 * out for the proxy schema
	 */
	public static List<PropertiesXML.Property> parseLibs(File versionsXml, String build, String groupId, String schema) {
		List<PropertiesXML.Property> libs = new ArrayList<PropertiesXML.Property>();
		if (!versionsXml.exists()) {
			return libs;
		}
		for (PropertiesXML.Property property : new PropertiesXML().parseXml(versionsXml.getPath())) {
			boolean business = BUSINESS_APP.equals(property.artifactId) || BUSINESS_MODEL.equals(property.artifactId);
			// build is matched as a substring of the property's build text, so "PROD" also matches
			// a property tagged "PROD-TEST"; only the proxy schema drops the two business modules.
			if (property.build.contains(build) && groupId.equals(property.groupId) && !(business && "proxy".equals(schema))) {
				libs.add(property);
			}
		}
		return libs;
	}

	// xml

	public static Document getParseDoc(String path, boolean validating) {
		return FileDoc.getParseDoc(path, validating);
	}

	public static void SaveISfile(byte[] content, String path) {
		FileDoc.SaveISfile(content, path);
	}

	// files

	public static void extractResources(String dest, InputStream resource) {
		if (resource == null) {
			System.out.println(Messages.getString("Utils.ResourceNotFound") + dest);
			return;
		}
		try (InputStream in = resource) {
			FileUtils.copyInputStreamToFile(in, new File(dest));
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("Utils.CanNotWrite") + dest, e);
		}
	}

	public static void unZip(String zip, String dir) {
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(dir, entry.getName());
				// An entry whose canonical path falls outside dir, such as "../x", stops
				// extraction with an IOException naming it; entries written before it stay on
				// disk.
				if (!file.getCanonicalFile().toPath().startsWith(new File(dir).getCanonicalFile().toPath())) {
					throw new IOException(entry.getName());
				}
				if (entry.isDirectory()) {
					FileUtils.forceMkdir(file);
				} else {
					// Commons IO creates missing parent folders, so a file listed before its
					// folder entry still lands in place.
					FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), file);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("Utils.CanNotUnzip") + zip, e);
		}
	}

	/**
	 * Extracts one entry of a jar beside it, keeping its path; nothing when the jar has no such entry
	 */
	public static void unZipFile(String jar, String entryName) throws IOException {
		try (ZipFile zipFile = new ZipFile(jar)) {
			ZipEntry entry = zipFile.getEntry(entryName);
			if (entry != null) {
				FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry),
						new File(new File(jar).getAbsoluteFile().getParentFile(), entryName));
			}
		}
	}

	/**
	 * Adds the files at the root of the jar
	 */
	public static void zipFiles(File jar, File[] files) throws IOException {
		// With no "create" option the jar must already exist; the zip filesystem writes its
		// changes when closed at the end of this block.
		try (FileSystem zipfs = FileSystems.newFileSystem(URI.create("jar:" + jar.toURI()), Collections.<String, String>emptyMap())) {
			for (File file : files) {
				// Only the file name is kept, so files from different folders with equal names
				// overwrite one another inside the jar.
				Files.copy(file.toPath(), zipfs.getPath(file.getName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public static void extractServices(List<String> services) {
		for (String service : services) {
			// Each name is looked up on the context class loader and written under services/; a
			// missing one is reported by extractResources without stopping the loop.
			extractResources("services/" + service, Thread.currentThread().getContextClassLoader().getResourceAsStream(service));
		}
	}

	/**
	 * @return absolute path of the built jar in the folder (sources left out), or null when there is none
	 */
	public static String getJarName(String dir) {
		// listFiles gives no order guarantee, so with several matching jars any one may be
		// returned; a path that is not a folder makes listFiles return null, hence the null
		// result.
		File[] jars = new File(dir).listFiles((folder, name) -> name.endsWith(".jar") && !name.endsWith("-sources.jar"));
		return jars == null || jars.length == 0 ? null : jars[0].getAbsolutePath();
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows");
	}

	/**
	 * @return app.buildTimestamp of the version info as dd.MM.yy HH:mm:ss, or null when there is none
	 */
	public static String getDateVersion(String versionInfo) {
		Properties info = new Properties();
		try (InputStream in = new FileInputStream(versionInfo)) {
			info.load(in);
			String timestamp = info.getProperty("app.buildTimestamp");
			if (timestamp == null) {
				return null;
			}
			// The input pattern is the form Date.toString prints; the result is formatted in the
			// default time zone, so a timestamp written in another zone is shifted.
			return new SimpleDateFormat("dd.MM.yy HH:mm:ss")
					.format(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH).parse(timestamp.trim()));
		} catch (IOException | ParseException e) {
			System.out.println(Messages.getString("Utils.NoBuildDate") + versionInfo);
			return null;
		}
	}

	/**
	 * @return connection of config_orm.xml: driver type, server, port, database, user, psw, url
	 */
	public static String[] parseConfig() {
		Document doc = getParseDoc(CONFIG_ORM, false);
		// The array always has one slot per tag; a missing file or tag leaves "" there, never
		// null.
		String[] config = new String[CONNECTION_TAGS.length];
		for (int i = 0; i < CONNECTION_TAGS.length; i++) {
			String text = doc == null ? null : getTagText(doc, CONNECTION_TAGS[i]);
			config[i] = text == null ? "" : text;
		}
		return config;
	}

	/**
	 * Passwords in GlobalSettings.xml are kept in Base64
	 */
	public static String decrypt(String psw) {
		// trim removes whitespace around the XML text before decoding; text that is not Base64
		// makes the decoder throw IllegalArgumentException.
		return psw == null ? null : new String(Base64.getDecoder().decode(psw.trim()), StandardCharsets.UTF_8);
	}

	public static void moveWars_linux(String timestamp, String warsFolder) {
		File source = new File("WARS/" + timestamp);
		// warsFolder is joined without a separator, so it must end with one; every war is moved
		// with overwrite, then the emptied WARS/timestamp folder is deleted.
		File target = new File(warsFolder + timestamp);
		try {
			FileUtils.forceMkdir(target);
			for (File war : source.listFiles()) {
				Files.move(war.toPath(), new File(target, war.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.out.println("\t" + target.getAbsolutePath() + File.separator + war.getName());
			}
			FileUtils.deleteDirectory(source);
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("Utils.CanNotMoveWars") + target.getAbsolutePath(), e);
		}
	}

	// programs

	public static void execProgram(String command, String dir) {
		if (exec(command, dir, null) != 0) {
			error = true;
		}
	}

	private static int exec(String command, String dir, String log) {
		System.out.println(command);
		// The whole command is one string handed to cmd /c or sh -c, so the shell splits its words
		// and handles quotes and redirections.
		ProcessBuilder builder = isWindows() ? new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("sh", "-c", command);
		// Merging stderr into stdout lets one reader drain both, so the child cannot block on a
		// full error pipe.
		builder.directory(new File(dir)).redirectErrorStream(true);
		try (Writer logWriter = log == null ? null : new FileWriter(log)) {
			Process process = builder.start();
			BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = output.readLine()) != null) {
				System.out.println(line);
				if (logWriter != null) {
					logWriter.write(line + System.lineSeparator());
				}
			}
			int code = process.waitFor();
			if (code != 0) {
				System.out.println(Messages.getString("Utils.ProgramFailed") + code + ": " + command);
			}
			return code;
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(Messages.getString("Utils.CanNotRun") + command, e);
		}
	}

	public static void mvnPackage(String dir) {
		mvnPackage(dir, "");
	}

	public static void mvnPackage(String dir, String profile) {
		execProgram(MVN + "clean package " + profile, dir);
	}

	public static void mvnPackageLog(String dir, String log) {
		if (exec(MVN + "clean package", dir, new File(log).getAbsolutePath()) != 0) {
			error = true;
		}
	}

	public static void mvnOSGIPackage(String dir) {
		mvnPackage(dir, "-Pcreate-bundle-manifest");
	}

	public static void mvnDeploy(String dir, String file, String flags) {
		// flags ride along in the file value: flags "-Dclassifier=x" give "-Dfile=a.jar
		// -Dclassifier=x -DpomFile=pom.xml". Unlike the five-argument overload, the folder comes
		// first here.
		mvnDeployJarWithPom(dir, file, " " + flags, "pom.xml");
	}

	public static void mvnDeploy(String file, String dir, String pom, String url, String repoId) {
		execProgram(MVN_DEPLOY + " -Dfile=" + file + " -DpomFile=" + pom + " -Durl=" + url + " -DrepositoryId=" + repoId, dir);
	}

	public static void mvnDeployJar(String dir, String jar) {
		mvnDeployJarWithPom(dir, jar, "", "pom.xml");
	}

	public static void mvnDeployJarWithPom(String dir, String jar, String flags, String pom) {
		mvnDeploy(jar + flags, dir, pom, getRepoUrl(GLOBAL_SETTINGS), getSettingsRepoId());
	}

	public static void callAnt(String dir, String schema, String buildFile) {
		execProgram("ant -f " + buildFile + " -Dschema=" + schema, dir);
	}

	/**
	 * Runs the user's script name.sh (name.bat on Windows) from the work folder when it exists
	 */
	public static void userScripts(String name) {
		File script = new File(name + (isWindows() ? ".bat" : ".sh"));
		if (script.exists()) {
			// On Windows cmd runs the .bat directly; elsewhere sh runs the script, so it need not
			// be executable.
			execProgram((isWindows() ? "" : "sh ") + script.getAbsolutePath(), ".");
		}
	}

	// artifacts

	private static int download(String groupId, String artifactId, String version, String packaging, String dest) {
		// Runs in the working folder and returns the exit code without touching error, so each
		// caller decides how a failure counts.
		return exec(MVN_GET + " -DrepoUrl=" + getRepoUrl(GLOBAL_SETTINGS) + " -Dartifact=" + groupId + ":" + artifactId + ":"
				+ version + ":" + packaging + " -Ddest=" + dest, ".", null);
	}

	/**
	 * Downloads the parent pom and installs it in the local Maven repository
	 */
	public static void downloadParentPom(PropertiesXML.Property property) {
		File pom = new File(property.getArtifactId() + ".pom");
		// The pom is saved as <artifactId>.pom in the working folder, installed into the local
		// repository, then deleted even when the install fails; a failed download skips both.
		if (download(property.getGroupId(), property.getArtifactId(), property.getVersion(), "pom", pom.getName()) != 0) {
			error = true;
			return;
		}
		execProgram(MVN + "install:install-file -Dfile=" + pom.getName() + " -DgroupId=" + property.getGroupId()
				+ " -DartifactId=" + property.getArtifactId() + " -Dversion=" + property.getVersion() + " -Dpackaging=pom", ".");
		FileUtils.deleteQuietly(pom);
	}

	/**
	 * Writes effective_pom.xml of a project with the parent pom
	 */
	public static void generateEffectivePom(PropertiesXML.Property property) {
		// A minimal child project with this parent; the empty relativePath makes Maven resolve the
		// parent from repositories instead of ../pom.xml.
		String project = "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n\t<modelVersion>4.0.0</modelVersion>\n\t<parent>\n"
				+ "\t\t<groupId>" + property.getGroupId() + "</groupId>\n\t\t<artifactId>" + property.getArtifactId()
				+ "</artifactId>\n\t\t<version>" + property.getVersion() + "</version>\n\t\t<relativePath/>\n\t</parent>\n"
				+ "\t<artifactId>effective-pom</artifactId>\n\t<packaging>pom</packaging>\n</project>\n";
		SaveISfile(project.getBytes(StandardCharsets.UTF_8), "effective/pom.xml");
		// mvn runs inside effective, so the output path is made absolute to land effective_pom.xml
		// in the working folder.
		execProgram(MVN + "help:effective-pom -Doutput=" + new File("effective_pom.xml").getAbsolutePath(), "effective");
	}

	/**
	 * Downloads a library as dir/artifactId-version.jar
	 */
	public static void downloadLibs(PropertiesXML.Property property, String schema, String version, String dir) {
		// A null or empty own version falls back to version; the file keeps the plain artifactId,
		// so business-model of ibso with schema IBS downloads business-model-IBS yet is saved as
		// business-model-<version>.jar.
		String libVersion = property.getVersion() == null || property.getVersion().isEmpty() ? version : property.getVersion();
		String dest = new File(dir, property.getArtifactId() + "-" + libVersion + ".jar").getAbsolutePath();
		if (download(property.getGroupId(), getRepoArtifactId(property, schema), libVersion, "jar", dest) != 0) {
			error = true;
		}
	}

	/**
	 * @return artifactId of the library in the repository: business-model and business-application of ibso are named
	 *         with the schema
	 */
	public static String getRepoArtifactId(PropertiesXML.Property property, String schema) {
		String artifactId = property.getArtifactId();
		boolean business = BUSINESS_MODEL.equals(artifactId) || BUSINESS_APP.equals(artifactId);
		// && binds before ?:, so the suffix needs both the ibso group and a business artifactId;
		// business-application with schema IBS becomes business-application-IBS.
		return "ibso".equals(property.getGroupId()) && business ? artifactId + "-" + schema : artifactId;
	}

	public static void downloadDll2hbm(List<PropertiesXML.Property> list) {
		if (!downloadTool(list, "ddl2hbm")) {
			error = true;
		}
	}

	public static void downloadCompilerRunner(List<PropertiesXML.Property> list) {
		if (!downloadTool(list, "compiler-runner")) {
			throw new RuntimeException(Messages.getString("Utils.CanNotDownload") + "compiler-runner");
		}
	}

	public static boolean downloadJarRepack(List<PropertiesXML.Property> list) {
		return downloadTool(list, "jar-repack");
	}

	private static boolean downloadTool(List<PropertiesXML.Property> list, String tool) {
		String version = getVersionProp(list, tool);
		// Without a version in the list no download starts and the result is false; the jar lands
		// as <tool>.jar in the working folder, where the start methods run it.
		return !version.isEmpty() && download("ibso", tool, version, "jar", tool + ".jar") == 0;
	}

	public static void startDdl2hbm(String[] args) {
		// Arguments are joined with single spaces and not quoted, so an argument holding a space
		// splits into two for the shell.
		execProgram("java -jar ddl2hbm.jar " + String.join(" ", args), ".");
	}

	public static void startCompilerRunner(Map<String, String> schemaParams, Map<String, String> metamodelParams, String[] args) {
		execProgram("java -jar compiler-runner.jar" + toArgs("-s", schemaParams) + toArgs("-m", metamodelParams) + " "
				+ String.join(" ", args), ".");
	}

	private static String toArgs(String flag, Map<String, String> params) {
		StringBuilder args = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// The command is one shell string, so blank values and values containing whitespace
			// are dropped: {url=jdbc:x, name=a b} with flag -s gives " -s url=jdbc:x".
			if (!param.getValue().trim().isEmpty() && !param.getValue().matches(".*\\s.*")) {
				args.append(' ').append(flag).append(' ').append(param.getKey()).append('=').append(param.getValue());
			}
		}
		return args.toString();
	}

	public static void startJarRepack(String jar) {
		execProgram("java -jar jar-repack.jar " + jar, ".");
	}
}
