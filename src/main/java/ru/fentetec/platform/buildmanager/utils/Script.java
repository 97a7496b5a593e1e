/*
 * Prepares build inputs by rewriting XML files and a jar manifest. init has to be called first: it
 * takes paths from its arguments and opens the pom, the config file and GlobalSettings.xml as
 * streams. pomVersionReplacer loads build.properties into an artifactId-to-version map, walks the
 * pom tree to set versions, and writes folderName/pom.xml. configReplacer copies the chosen
 * schema's tags from GlobalSettings.xml into the config file and caches the schema's parameters.
 * testBuildTagReplacer writes a timestamp into the config's test.build entry. Each stream is read
 * to its end by one parse, so a second method that reads the same stream needs a fresh init.
 */
package ru.fentetec.platform.buildmanager.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.configuration.utils.Utils;

/* You can use class Script to prepare build 
 * Following methods can be used:
 * - pomVersionReplacer will replace versions in the pom file with the ones from build.properties
 * - testBuildTagReplacer set particular tag to certain value 
 *
 * Following fields should be initialized with particular files:
 * - sourceFile - pom file where versions are replaced
 * - configFile - xml file where tag or some tags should be replaced
 * 
 * Following fields should be initialized with type of replacement:
 * - folderName - folder where were compiled source code and where resulted pom.xml file will be written
 */

public class Script {

	/**
	 * These streams are opened by init and consumed by the first parse that reads them.
	 */
	private InputStream sourceFile = null;
	private InputStream schemasFile = null;
	private InputStream configFile = null;
	/**
	 * The schema name picks the matching schema element in GlobalSettings.xml and replaces
	 * "${schema}" placeholders in the pom and config.
	 */
	private String schema = null;
	private String folderName = null;
	private String pomPath = null;
	private String configName = null;
	/**
	 * This optional fifth argument is used as a key into artifacts and as the value that replaces
	 * "${platform-parent-type}".
	 */
	private String platformParentPom = null;

    private Properties props = new Properties();

    /**
     * Maps each artifactId to a version taken from build.properties. Entries stay across calls,
     * because nothing clears this map.
     */
    private Map<String, String> artifacts = new HashMap<>();
    private Map<String, String> schemaParameters = new HashMap<>();
	
	private static final String PROPERTIES_FILE = "build.properties";
	private static final String MANIFEST_FILE = "MANIFEST.MF";
	private static final String BUSINESS_APPLICATION_API = "business-application-api";
	private static final String BUSINESS_APPLICATION = "business-application";
	private static final String BUSINESS_MODEL = "business-model";
	private static final String METAMODEL = "metamodel";

	private static final String VERSION_POSTFIX = "-version";
	private static final String ARTIFACT_ID = "artifactId";
	private static final String VERSION = "version";
	

	private static final String TEST_BUILD_ATTR = "test.build";
	private static final String TEST_BUILD_TAG = "entry";
	private static final String TEST_BUILD_KEY_ATTR = "key";
	private static final String BUNDLE_VERSION = "Bundle-Version";

	private static final String VERSIONS_FOLDER_PATH = "versions/";
	private static final String PLATFORM_PARENT_TYPE = "${platform-parent-type}";

	/**
	 * The arguments are positional: schema, output folder, pom path, config path, and an optional
	 * parent pom name. Fewer than four arguments throws ArrayIndexOutOfBoundsException.
	 */
	public void init(String[] args){
		this.schema = args[0];
		this.folderName = args[1];
		this.pomPath = args[2];
		this.configName = args[3];

			// When no file exists at the path, the classpath is tried. If that finds nothing, the
			// file open fails on purpose so the not-found message is raised.
			if (!new File(this.pomPath).exists()) {
				sourceFile = Thread.currentThread().getContextClassLoader().getResourceAsStream(this.pomPath);
				if (sourceFile == null){

					try {
						sourceFile = new FileInputStream(new File(this.pomPath));
					} catch (FileNotFoundException e) {
						throw new RuntimeException(Messages.getString("Script.FileNotFound") + pomPath, e);
					}
				}
			} else {
				try {
					sourceFile = new FileInputStream(new File(this.pomPath));
				} catch (FileNotFoundException e) {
					throw new RuntimeException(Messages.getString("Script.FileNotFound") + pomPath, e);
				}
			}

			if (!new File(this.configName).exists()) {
				configFile = Thread.currentThread().getContextClassLoader().getResourceAsStream(this.configName);
				if (configFile == null){
					try {
						configFile = new FileInputStream(new File(this.configName));
					} catch (FileNotFoundException e) {
						throw new RuntimeException(Messages.getString("Script.FileNotFound") + configName, e);
					}
				}
			} else {
				try {
					configFile = new FileInputStream(new File(this.configName));
				} catch (FileNotFoundException e) {
					throw new RuntimeException(Messages.getString("Script.FileNotFound") + configName, e);
				}
			}

            try {
                // GlobalSettings.xml is only looked up in the working directory; there is no
                // classpath fallback.
                schemasFile = new FileInputStream(new File("GlobalSettings.xml"));
            } catch (FileNotFoundException e) {
                throw new RuntimeException(Messages.getString("Script.GlobalSettingsNotFound"), e);
            }

			if (args.length>4){
			this.platformParentPom = args[4];
			}
	}

    /**
     * Reading properties file
     *
     * @return true if succeeded
     */
    private boolean readPropertiesFile() {
        // build.properties is resolved against the working directory. If it is missing, a stack
        // trace is printed and false is returned, which makes pomVersionReplacer stop without
        // writing anything.
        File f = new File(PROPERTIES_FILE);
        props = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
			props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
        return true;
    }

    private boolean parseProperties() {
        System.out.println(Messages.getString("Script.ParseProperties"));

        for (Map.Entry<Object, Object> entry : props.entrySet()) {
        	if (entry.getKey().toString().endsWith(VERSION_POSTFIX)) {
                String artifactId = entry.getKey().toString();
                // For example, the key "business-model-version=1.2.3" is stored as
                // "business-model" mapped to "1.2.3".
                artifactId = artifactId.substring(0, artifactId.length() - VERSION_POSTFIX.length());
    			artifacts.put(artifactId, entry.getValue().toString());
			}
        }

        // This always returns true, so its check in pomVersionReplacer never stops the run.
        return true;
    }

    /**
     * Opens an xml source for replacement
     *
     * @return Document object with content from the source; a source that can't be parsed stops the build
     */
    private Document openSourceFile(InputStream source) {
		SAXReader saxReader = new SAXReader();
		saxReader.setEntityResolver( new CustomEntityResolver() );
		Document requestDocument = null;
		try {
			// With validation and DTD loading turned off, documents whose DOCTYPE names an
			// external DTD still parse without that DTD being fetched.
			saxReader.setFeature("http://xml.org/sax/features/validation", false);
			saxReader.setFeature("http://apache.org/xml/features/validation/schema", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			requestDocument = saxReader.read(source);
		} catch (DocumentException e1) {
			throw new RuntimeException(Messages.getString("Script.CanNotOpenXmlFile"), e1);
		} catch (SAXException e) {
			// If a feature is not supported, read never runs and null is returned. Every caller
			// treats null as a reason to stop quietly.
			e.printStackTrace();
		}
		return requestDocument;
	}

    private void saveSourceFile(Document source, String file) {
        File f = new File(file);
        System.out.println(Messages.getString("Script.WritingSourceFile") + f.getAbsolutePath());

        try (FileOutputStream fos = new FileOutputStream(f)) {
            f.createNewFile();

            OutputFormat format = OutputFormat.createPrettyPrint();
            XMLWriter writer = new XMLWriter(fos, format);
            writer.write(source);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            throw new RuntimeException(Messages.getString("Script.CanNotSaveFile") + file, e);
        }
    }

    /**
     * The schemas stream is parsed before the config stream. The merged config is written to the
     * configName path, which is a working-directory file even when it was loaded from the
     * classpath.
     */
    public void configReplacer() {
    	System.out.println(Messages.getString("Script.PropertiesReplacementIn") + configName + ":");
    	Document schemas = openSourceFile(schemasFile);
    	if (schemas == null) {
    		return;
		}
    	Document config = openSourceFile(configFile);
    	if (config == null) {
    		return;
		}
		config = replaceConf(schemas.getRootElement(), config, schema);

    	saveSourceFile(config, configName);

    	// Caching the parameters here lets getSchemaParameters skip re-reading the already
    	// consumed schemas stream.
    	schemaParameters = parseSchemaConf(schemas.getRootElement(), schema);
	}

    public Map<String, String> getSchemaParameters() {
    	// The schemas stream is read only while the cache is empty. A failed parse returns null
    	// instead of a map.
    	if (schemaParameters.isEmpty()) {
    		Document schemas = openSourceFile(schemasFile);
			if (schemas == null) {
				return null;
			}

			schemaParameters = parseSchemaConf(schemas.getRootElement(), schema);
		}

    	return schemaParameters;
	}

	/**
	 * The document is converted to W3C DOM so that getElementsByTagName can search the whole tree.
	 * For each schema tag, only the first element with the same name gets the tag's attributes and
	 * text. For example, <port>1521</port> in the schema overwrites the text of the config's first
	 * port element. Tags with no match are ignored.
	 */
	private Document replaceConf(Element schemaRoot, Document config, String schema) {

    	List<Element> tags = collectTags(schemaRoot, schema);
		org.w3c.dom.Document w3cDoc = null;
    	try {
			w3cDoc = new DOMWriter().write(config);
		} catch (DocumentException e) {
			throw new RuntimeException(Messages.getString("Script.CanNotOpenXmlFile") + config, e);
		}
    	for (Element line : tags) {
			// threadscount from the schema is never applied to config_orm.xml.
			if (line.getName().equals("threadscount") && configName.equals("config_orm.xml")) {
				continue;
			}
    		NodeList elem = w3cDoc.getElementsByTagName(line.getName());
			if (elem.getLength() > 0) {
				List<Attribute> attrs = line.attributes();
				for (Attribute attr : attrs) {
					((org.w3c.dom.Element) elem.item(0)).setAttribute(attr.getName(), attr.getValue());
				}
				((org.w3c.dom.Element) elem.item(0)).setTextContent(line.getText());
			}
		}

		return new DOMReader().read(w3cDoc);
	}

	private boolean isHostOrPortOrDatabase(String name) {
		return name.equals("server") || name.equals("port") || name.equals("database");
	}

	/**
	 * When the schema has a url tag, the server, port and database tags are dropped and "database"
	 * is set to the schema name. For example, tags url, server and user give {database: schema,
	 * url, user}. When tag names repeat, the later tag wins.
	 */
	private Map<String, String> parseSchemaConf(Element schemaRoot, String schema) {

		List<Element> tags = collectTags(schemaRoot, schema);

		boolean isURL = tags.stream().anyMatch(tag -> tag.getName().equals("url"));

		Map<String, String> result = new HashMap<>();

		if (isURL) {
			result.put("database", schema);
		}

		for (Element line : tags) {
			if (isURL && isHostOrPortOrDatabase(line.getName())) {
				continue;
			}


			result.put(line.getName(), line.getText());
		}

		return result;
	}

	private List<Element> collectTags(Element schemaRoot, String schema) {
		List<Element> tags = new ArrayList<>();

		List<Element> schemaBranches = schemaRoot.element("schemas").elements("schema");

		for (Element root : schemaBranches) {
			// All children of every schema element whose name attribute matches are collected, so
			// several matching schema elements are joined together.
			if (schema.equals(root.attribute("name").getText())){
				List<Element> elements = root.elements();

				for (Element element : elements) {
					tags.add(element);
				}
			}
		}
		return tags;
	}

	// Method sets the test.build entry in the config file in order to track each build
    public void testBuildTagReplacer(String runner) {
		System.out.println(Messages.getString("Script.SettingTestsCodeInSettingsXml"));
		Document source = openSourceFile(configFile);
		if (source == null) {
			return;
		} else if (!replaceTag(source.getRootElement(), 2, runner)) {
			return;
		}
		saveSourceFile(source, configName);
	}
	
	
	/**
	 * This is a depth-first walk over element children. Mode 1 sets pom versions, mode 2 stamps
	 * the test.build entry, and mode 3 sets versions plus a few named text tags. It returns true
	 * only in mode 2, after the entry is set, and that result ends the whole walk. artifactId and
	 * version are tracked among siblings of one parent, as in a dependency element.
	 */
	private boolean replaceTag(Element root, int mode, String runner){
		List<Node> branches = root.content();

		Element artifactId = null;
		Element version = null;
		for (Node branch : branches) {
			if (branch instanceof Element) {
				Element element = (Element) branch;
				if (ARTIFACT_ID.equals(element.getName())) {
					artifactId = element;
				} else if (VERSION.equals(element.getName())){
					version = element;
				}
				if (mode==2 && TEST_BUILD_TAG.equals(element.getName()) && !element.attributes().isEmpty() && element.attribute(TEST_BUILD_KEY_ATTR)!=null){
					Attribute attrib = element.attribute(TEST_BUILD_KEY_ATTR);
					if (TEST_BUILD_ATTR.equals(attrib.getText())){
						// The text becomes yyyyMMdd_HHmmss_runner. The printed line shows the
						// value without the runner.
						String s = getStringDate(null)+"_"+getStringTime();
						System.out.println(Messages.getString("Script.Setting") + TEST_BUILD_ATTR + Messages.getString("Script.Value") + s + "]");
						element.setText(s+"_"+runner);
						return true;
					}
				} else if (mode==3){
					if ("schema_name".equals(element.getName())){
						// In mode 3, the version tags get versions from build.properties.
						// schema_name has its "${schema}" placeholder filled.
						element.setText(element.getText().replace("${schema}", schema));
					}
					else if ("version_business_application".equals(element.getName())) {
						element.setText(artifacts.get(BUSINESS_APPLICATION));
					}
					else if ("version_business_model".equals(element.getName())) {
						element.setText(artifacts.get(BUSINESS_MODEL));
					}
				}

				if (replaceTag(element, mode, runner)) {
					return true;
				}
			}
    		
			// This runs after every child, including text nodes. As soon as both sibling tags have
			// been seen, the pair is handled once and cleared.
			if ((mode == 1 || mode == 3) && artifactId != null && version != null) {
				tryReplaceTag(mode, artifactId, version);
				artifactId = null;
				version = null;
			}
			
		}	
    	return false;
	}
    
	/**
     * Replaces the version of the given artifact
     */
    private void replaceTag(Element artifactId, Element version, String propertyValue) {
		System.out.println(Messages.getString("Script.ArtifactIdReplacement") + artifactId.getText() + Messages.getString("Script.CurrentVersion") + version.getText() + Messages.getString("Script.NewVersion") + propertyValue + "]");
    	version.setText(propertyValue);
	}


	/**
	 * In mode 1, artifactIds starting with business-application, business-model or metamodel all
	 * get business-application's version, except business-application-api and metamodel-local. For
	 * example, "business-model-${schema}" with schema ABC gets that version and becomes
	 * "business-model-ABC". Mode 3 skips this branch. A "${platform-parent-type}" prefix takes the
	 * version keyed by platformParentPom. Any other artifactId looks for a key equal to it,
	 * ignoring case.
	 */
	private void tryReplaceTag(int mode, Element artifactId, Element version) {
		if (artifactId.getText() == null) {
			return;
		} else if (mode==1 && (artifactId.getText().startsWith(BUSINESS_APPLICATION) && !artifactId.getText().equalsIgnoreCase(BUSINESS_APPLICATION_API)
				|| artifactId.getText().startsWith(BUSINESS_MODEL) 
				|| artifactId.getText().startsWith(METAMODEL) && !artifactId.getText().equalsIgnoreCase("metamodel-local"))) {
			replaceTag(artifactId, version, artifacts.get(BUSINESS_APPLICATION));
			artifactId.setText(artifactId.getText().replace("${schema}", schema));
		}
		else if (artifactId.getText().startsWith(PLATFORM_PARENT_TYPE)) { 
			replaceTag(artifactId, version, artifacts.get(platformParentPom));
			artifactId.setText(artifactId.getText().replace(PLATFORM_PARENT_TYPE, platformParentPom));
		} else {
			for (Map.Entry<String, String> entry : artifacts.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(artifactId.getText())) {
					replaceTag(artifactId, version, entry.getValue());
					return;
				}
			}
		}
	}

	/**
	 * The no-argument form uses mode 1, the plain pom version replacement.
	 */
	public void pomVersionReplacer() {
		pomVersionReplacer(1);
	}

	/**
	 * The result goes to folderName/pom.xml; the source pom is never overwritten.
	 */
	public void pomVersionReplacer(int mode) {
        System.out.println(Messages.getString("Script.VersionsReplacementInPomFile"));

        // Reading properties file
        if (!readPropertiesFile()) {
            return;
        }

        // Parsing properties
        if (!parseProperties()) {
            return;
        }

        // Opening pom file
        Document source = openSourceFile(sourceFile);
        if (source == null) {
            return;
        }
        // Replacing versions
        replaceTag(source.getRootElement(), mode, "");

        // Saving pom file
        saveSourceFile(source, folderName +"/pom.xml");
    }
	
	private String getStringDate(Calendar calendar){
	    if (calendar==null){
	    	calendar = Calendar.getInstance();
			calendar.setTime(new Date());
	    }
		Integer year  = calendar.get(Calendar.YEAR);
		// Calendar months start at zero, hence the +1. Month 3 and day 7 give "0307" after the
		// year.
		Integer month = calendar.get(Calendar.MONTH) + 1;
		Integer day   = calendar.get(Calendar.DATE);
		return year.toString() + (month<10 ? "0" : "") + month.toString() + (day<10 ? "0" : "") + day.toString(); 
	}
	
	private String getStringTime(){
		Calendar calendar = Calendar.getInstance(); 
	    calendar.setTime(new Date());
		// HOUR_OF_DAY gives a 24-hour clock, padded to HHmmss.
		Integer hour  = calendar.get(Calendar.HOUR_OF_DAY);
		Integer min   = calendar.get(Calendar.MINUTE);
		Integer sec  = calendar.get(Calendar.SECOND);
		return (hour<10 ? "0" : "") + hour.toString() + (min<10 ? "0" : "") + min.toString() + (sec<10 ? "0" : "") + sec.toString(); 
	}
	

	 
	 /*
	  * Modifies Bundle-Version in following format: %FIRST_VERSION%.%LAST_BUILD_TIME_IN_SEC%
	  */
	 public void manifestVersionReplacer() {
	    	System.out.println(Messages.getString("Script.VersionsReplacementInManifestMfFile"));
	    	Manifest manifest;
			try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(MANIFEST_FILE)) {
				manifest = new Manifest(in);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
	    	String bVersion = manifest.getMainAttributes().getValue(BUNDLE_VERSION);
	    	if (bVersion==null){bVersion = "1.0.0";}
	    	bVersion = bVersion.substring(0, bVersion.lastIndexOf("."));
	    	bVersion = bVersion+"."+System.currentTimeMillis()/1000;
	    	System.out.println(Messages.getString("Script.SettingBundleVersion") + bVersion);
	    	manifest.getMainAttributes().putValue(BUNDLE_VERSION, bVersion);
	    	saveManifestToFile(manifest);    	
	}
	 
	    
	    
	
	 private void saveManifestToFile(Manifest manifest){
			File file = new File(this.folderName + "/" + MANIFEST_FILE);
			try (FileOutputStream out = new FileOutputStream( file )) {
            	manifest.write( out );
	        } catch( Exception e ) {
	        	throw new RuntimeException(Messages.getString("Script.CanNotSaveFile") + file, e);
	        }
	 }

    /**
     * Reads the configuration file to get the path of java.
     *
     * @param configFile path of the configuration file
     * @return the value of java path from the ORM configuration file.
     */
    public static String getJavaPath(String configFile) {
    	SAXReader builder = new SAXReader();
        Document document = null;

		// External entities are not resolved
		try {
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}

		try {
			document = builder.read(new File(configFile));
		} catch (DocumentException e) {
			throw new RuntimeException(Messages.getString("Script.CanNotReadFile") + configFile, e);
		}

		Element el = document.getRootElement();
		el = el.element("orm");
		Element common = el.element("common");
		el = common.element("outputdir");
		
		return (Utils.isWindows() ? '"'+el.getText()+'"' : el.getText()); 
    }
     
     
    // Method to get instruction how to handle versions.xml and pom file in build process   
    public static String[] extractPropsXml(String propsXml, String pom){
		// PROD and DBI_PROD use the PROD snapshot versions
    	if (propsXml.equals("PROD.xml")){
    		pom = "platform-parent-pom-oracle";
    		propsXml = "PROD-SNAPSHOT.xml";
	    } else if (propsXml.equals("DBI_PROD.xml")){
    		pom = "platform-parent-pom-dbi";
    		propsXml = "PROD-SNAPSHOT.xml";
	    }
    	
    	// DEV and DBI use the DEV snapshot versions, 2.x and 3.x only select the parent pom
    	if (propsXml.equals("DEV.xml")){
    		pom = "platform-parent-pom-oracle";
    		propsXml = "DEV-SNAPSHOT.xml";
    	} else if (propsXml.equals("DBI.xml")){
    		pom = "platform-parent-pom-dbi";
    		propsXml = "DEV-SNAPSHOT.xml";
	    } else if (propsXml.startsWith("2.")){
    		pom = "platform-parent-pom-oracle";
    	} else if (propsXml.startsWith("3.")){
    		pom = "platform-parent-pom-dbi";
    	}
    	// Only when no rule matched and the caller passed a null pom is the file copied out of the
    	// classpath versions folder, and only if it is not already present. For example,
    	// ("4.1.xml", null) extracts versions/4.1.xml to ./4.1.xml.
    	if (pom == null) {
    		File props = new File(propsXml);
			if (!props.exists()) {
				Utils.extractResources(propsXml,
						Thread.currentThread().getContextClassLoader().getResourceAsStream(VERSIONS_FOLDER_PATH + propsXml));
			}
		}
    	return new String[]{propsXml, pom};
    }

	 
    
   

}
