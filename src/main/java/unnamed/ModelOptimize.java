/*
 * Brings a business-model jar up to date with database changes made since the build date recorded
 * in the jar. start downloads the jar, takes version.info and the jar's pom.xml out of it, and
 * asks needBuildModel whether any classes changed after that date. If they did, it generates and
 * compiles sources for them, merges the jar's mapping and services lists with the new ones, stamps
 * a fresh build timestamp, and copies everything under BusinessModel/target/classes into the jar
 * in place. When the update option is set, it then deploys the jar. start sets modelJarPath,
 * version and dateVersion, and the later steps read them, so those steps work only after start has
 * filled them.
 */
package unnamed;

import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

public class ModelOptimize {
	private static final String HIBERNATE_MAPPING_DTD = "hibernate-mapping-3.0.dtd";
	private static final String POM_XML = "/pom.xml";
	private static final String LIB_FOLDER = "lib/";
	private static final String APP_BUILD_TIMESTAMP = "app.buildTimestamp=";
	private static final String VERSION_INFO = "version.info";
    private static String BUILD_XML = "build_model.xml";
    private static String MODEL_DIR = "BusinessModel";
    private static final String BUSINESS_MODEL_TARGET_CLASSES = "BusinessModel/target/classes/";
    /**
     * Overwritten in start with the business-model version from the properties; it is part of the
     * downloaded jar's file name.
     */
    private static String version = "PROD";
    private static String GET_XML = "get.xml";
	/**
	 * Date text read from version.info in start and bound into needBuildModel's query; when it is
	 * null the database check is skipped and the model is always rebuilt.
	 */
	private static String dateVersion;
    private static final String POM = "pom_model_optimize.xml";
	private static final String CONFIG = "config_orm.xml";
	private static final String BUILD_PROPS = "build.properties";
    private static String DOWNLOAD_JAR_XML = "download_jar.xml";

    /**
     * Path of the schema-specific jar under lib/; it is empty until start sets it, and every later
     * read or write of the jar goes through it.
     */
    private String modelJarPath = "";
	
	List<PropertiesXML.Property> versionMap;
    @ParametersDelegate
    private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();
    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
    @ParametersDelegate
    private ParameterList.OptimizeParameters optimizeParams = new ParameterList.OptimizeParameters();

	/**
     	@param sParams - see {@link ParameterList.SchemaParameters}
     	@param vParams  - see {@link ParameterList.VersionParameters}
        @param modelOptimizeParams - see {@link ParameterList.OptimizeParameters}
        @param pomParams - see {@link ParameterList.PomParameters}
     */

    public ModelOptimize(ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams, ParameterList.OptimizeParameters modelOptimizeParams,
    		ParameterList.PomParameters pomParams) {
    	// The caller's parameter objects replace the field defaults, so the caller also sees the
    	// new propsXml and pom values that start assigns.
    	this.sParams = sParams;
        this.optimizeParams = modelOptimizeParams;
        this.vParams = vParams;
        this.pomParams = pomParams;
    }


	public void start () {
        Script script = new Script();
        PropertiesXML prop_xml = new PropertiesXML();

        try {
			FileUtils.forceMkdir(new File(MODEL_DIR));
		} catch (IOException e1) {
			throw new RuntimeException(Messages.getString("ModelOptimize.CanNotCreateDirectory"));
		}

        // Index 0 of the returned pair is the properties XML path and index 1 the pom path; both
        // replace the parameter values used from here on.
        String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);

        vParams.propsXml = changedPoms[0];
        pomParams.pom = changedPoms[1];

        versionMap = prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom, true);
        version = Utils.getVersionProp(versionMap, Utils.BUSINESS_MODEL);
        script.init(new String[]{sParams.schema, MODEL_DIR, POM, CONFIG, pomParams.pom});

        File conf = new File(CONFIG);
        // The ORM config is generated only when it is absent, so an existing config_orm.xml is
        // reused as is.
        if (!conf.exists()) {
            script.configReplacer();
        }

        try {
            PropertiesXML.Property bmArtifact = Utils.getArtifactIdProperty(versionMap, Utils.BUSINESS_MODEL);
            Utils.downloadLibs(bmArtifact, sParams.schema, version, "lib");

            // Example: for version 1.2 and schema ABC, the downloaded business-model-1.2.jar is
            // renamed business-model-ABC-1.2.jar, replacing any earlier file with that name.
            String bmFileName = "business-model-" + version + ".jar";
            String bmFileNameWithSchema = "business-model-" + sParams.schema + "-" + version + ".jar";

            Files.move(Paths.get(LIB_FOLDER + bmFileName), Paths.get(LIB_FOLDER + bmFileNameWithSchema), StandardCopyOption.REPLACE_EXISTING);

            System.out.println("--Check date model--");
            modelJarPath = LIB_FOLDER + bmFileNameWithSchema;

            // The moves below read version.info from lib/ and the pom from
            // lib/META-INF/maven/ibso/business-model-<schema>/pom.xml, so that directory tree is
            // created before the pom is extracted.
            Utils.unZipFile(modelJarPath, VERSION_INFO);
            String dirName = "META-INF/maven/ibso/business-model-" + sParams.schema;
            Files.createDirectories(Paths.get(LIB_FOLDER + dirName));
            Utils.unZipFile(modelJarPath, dirName + "/pom.xml");

            // version.info goes to the working directory, where getDateVersion and
            // refreshVersionInfo read it; the pom goes to lib/pom.xml, which the deploy step
            // reads.
            Files.move(Paths.get(LIB_FOLDER + VERSION_INFO), Paths.get(VERSION_INFO), StandardCopyOption.REPLACE_EXISTING);
            Files.move(Paths.get(LIB_FOLDER + dirName + "/pom.xml"), Paths.get(LIB_FOLDER + POM_XML), StandardCopyOption.REPLACE_EXISTING);

        } catch (IOException e) {
            // Any I/O failure while fetching or unpacking ends the whole process with status 1, so
            // later commands never run.
            System.out.println(Messages.getString("ModelOptimize.FileVerisionInfoWillNotBeUpdated") + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }

		dateVersion = Utils.getDateVersion(VERSION_INFO);

        System.out.println("--Check model--");
        // Returning here leaves the jar untouched; when the method goes on, needBuildModel has
        // already written Classes.txt, which generateAndCompileSrc reads.
        if (dateVersion != null && !needBuildModel())
            return;

        Utils.downloadDll2hbm(versionMap);
        Utils.extractResources(HIBERNATE_MAPPING_DTD, Thread.currentThread().getContextClassLoader()
        		.getResourceAsStream(HIBERNATE_MAPPING_DTD));
        script.pomVersionReplacer(3);
        Utils.changeRepoPom(MODEL_DIR + POM_XML, "GlobalSettings.xml", Utils.getVersionProp(versionMap,Utils.PLATFORM2MCA));
        generateAndCompileSrc();

        zipNewSrcInModel();

        // The patched jar is deployed with the pom taken from it, and the deploy URL and
        // repository id are read from that same pom.
        if (optimizeParams.update) {
            Utils.mvnDeploy(modelJarPath, ".", LIB_FOLDER + POM_XML, Utils.getDeployUrl(LIB_FOLDER + POM_XML),
                    Utils.getRepoId(LIB_FOLDER + POM_XML));
        }
	}

    /**
     * The merged mappings.lst, the refreshed version.info and, when one was built, the merged
     * services file are all placed under target/classes first, so the single addFileZip pass
     * carries them into the jar. Any I/O failure exits with status 1.
     */
    private void zipNewSrcInModel() {
        try {

            File modelJar = new File(modelJarPath);
            refreshMappingLst(LIB_FOLDER + "META-INF/mappings.lst", BUSINESS_MODEL_TARGET_CLASSES + "META-INF/mappings.lst");
            refreshVersionInfo(VERSION_INFO);

            String ntdFileName = "ru.fentetec.platform.business.hibernate.type.NestedTableDescriptor";
            // The services file is merged only when the new build produced one; otherwise the
            // jar's existing entry is left as it is.
            if (new File(BUSINESS_MODEL_TARGET_CLASSES + "META-INF/services/" + ntdFileName).exists()) {
                refreshFileInMetaInfServices(ntdFileName, (BUSINESS_MODEL_TARGET_CLASSES + "META-INF/services/" + ntdFileName));
            }

            Collection<File> relocatableFiles = FileUtils.listFiles(new File(BUSINESS_MODEL_TARGET_CLASSES), null, true);
            addFileZip(modelJar, relocatableFiles, BUSINESS_MODEL_TARGET_CLASSES);

        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Replaces the first line containing app.buildTimestamp= with that key plus the current Date's
     * toString text, or appends such a line if there is none, then moves version.info into
     * target/classes so it is packed into the jar.
     */
    private void refreshVersionInfo(String fileInfo) throws IOException {
        File info = new File(fileInfo);
        List<String> infos = FileUtils.readLines(info);
        String date = (String) CollectionUtils.find(infos, new Predicate() {
            public boolean evaluate(Object str) {
                return str.toString().contains(APP_BUILD_TIMESTAMP);
            }
        });

        if (date == null) {
            infos.add(APP_BUILD_TIMESTAMP + new Date());
        } else {
            // indexOf finds the first equal line, and no earlier line can equal it because find
            // already returned the first line with the key, so only that line changes.
            infos.set(infos.indexOf(date), APP_BUILD_TIMESTAMP + new Date());
        }
        FileUtils.writeLines(info, infos);
        Files.move(Paths.get(VERSION_INFO), Paths.get(BUSINESS_MODEL_TARGET_CLASSES + VERSION_INFO), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Opens the existing jar as a zip file system, with no create option, and copies each file in
     * at its path relative to prefix, replacing same-named entries; the jar file is rewritten when
     * the file system is closed in finally.
     */
    private void addFileZip(File modelJar, Collection<File> relocatableFiles, String prefix) throws IOException {
        URI zip_disk = URI.create("jar:" + modelJar.toURI().toString());
        Map<String, String> zip_properties = new HashMap<String, String>();

        File sourceDir = new File(prefix);

        FileSystem zipfs = FileSystems.newFileSystem(zip_disk, zip_properties);

        try {

            for (File file : relocatableFiles) {
                // Removing the source directory path plus separator turns
                // BusinessModel/target/classes/META-INF/mappings.lst into the entry
                // META-INF/mappings.lst.
                Path zipEntry = zipfs.getPath(StringUtils.remove(file.getPath(), sourceDir.getPath() + File.separator));
                Path addNewFile = Paths.get(file.getAbsolutePath());

                Files.copy(addNewFile, zipEntry, StandardCopyOption.REPLACE_EXISTING);
            }

        } finally {
            zipfs.close();
        }
    }

    /**
     * Runs ddl2hbm meta2class with Classes.txt, then a Maven package of BusinessModel logged to
     * model_compile.txt, then ddl2hbm AppCompileLogParser on that log, which therefore has to come
     * last.
     */
    private void generateAndCompileSrc() {
        Utils.startDdl2hbm(new String[]{CONFIG, "meta2class", "Classes.txt"});
        Utils.mvnPackageLog(MODEL_DIR, "model_compile.txt");
        Utils.startDdl2hbm(new String[]{CONFIG, "AppCompileLogParser", "model_compile.txt"});
    }

    /**
     * Refresh file in folder META-INF/services
     */
    private void refreshFileInMetaInfServices(String fileNameInJar, String targetFilePath) throws IOException {
        String dirName = LIB_FOLDER + "META-INF/services/";
        Files.createDirectories(Paths.get(dirName));
        Utils.unZipFile(modelJarPath, "META-INF/services/" + fileNameInJar);

        File mappingLst = new File(dirName + fileNameInJar);
        // If the jar had no copy of this services file, the freshly built file is kept unchanged.
        if (mappingLst.exists()) {

            String updatedMappingLst = mergeMappingLst(dirName + fileNameInJar, targetFilePath,
                                            String.format(Messages.getString("ModelOptimize.AddNewElementInServicesFile"),fileNameInJar));

            FileUtils.writeStringToFile(new File(targetFilePath), updatedMappingLst);
        }
    }

    /**
     * Refresh file /target/classes/META-INF/mappings.lst
     */
    private void refreshMappingLst(String oldMappingLstPath, String newMappingLstPath) throws IOException {
        // Extracts the jar's META-INF/mappings.lst into lib/META-INF/ and overwrites the newly
        // built list with the merge of the two, so entries already in the jar are kept.
        String dirName = LIB_FOLDER + "META-INF/";
        Files.createDirectories(Paths.get(dirName));
        Utils.unZipFile(modelJarPath, "META-INF/mappings.lst");

        String updatedMappingLst = mergeMappingLst(oldMappingLstPath, newMappingLstPath);
        FileUtils.writeStringToFile(new File(newMappingLstPath), updatedMappingLst);
    }

    /**
     *  Merge new mappings.lst file with older.
     */
    private String mergeMappingLst(String oldMappingLstPath, String newMappingLstPath) throws IOException {
        return mergeMappingLst(oldMappingLstPath, newMappingLstPath, Messages.getString("ModelOptimize.AddNewElementInMappingLst"));
    }

    /**
     *  Merge new mappings.lst file with older.
     */
    private String mergeMappingLst(String oldMappingLstPath, String newMappingLstPath, String logMsg) throws IOException {
        System.out.println(logMsg);

        String mapping1 = FileUtils.readFileToString(new File(oldMappingLstPath));

        File mapping2File = new File(newMappingLstPath);

        List<String> mapping2Lst = FileUtils.readLines(mapping2File);
        // The old text is kept intact, and each non-empty new line that is not yet a whole line of
        // it is put at the top and printed. The text is re-split on every pass, so a repeated new
        // line is added once. Example: old a, b and new b, c, d give d, c, a, b.
        for (String path : mapping2Lst) {
            if (!Arrays.asList(mapping1.split("\\R")).contains(path) && !path.isEmpty()) {
                mapping1 = path + "\n" + mapping1;
                System.out.println(Messages.getString("ModelOptimize.Add").concat(path));
            }
        }

        return mapping1;
    }
	
	/**
	 * Returns false only when the query runs and finds no class. An SQLException falls through to
	 * true, so a database problem means a rebuild. A driver load failure exits the process. After
	 * a successful query that returns true, Classes.txt holds one class name per line.
	 */
	private static boolean needBuildModel() {      
        HashSet<String> classes = new HashSet<String>();
            
        // Indexes 0 to 3 of config fill the URL template, 4 is the user, 5 the encrypted password,
        // and 6 an optional full URL that takes precedence.
        String config[] = Utils.parseConfig(); 
        PreparedStatement st;
        Connection connection = null;
        try {
            try
            {
                // Loads and instantiates the Oracle JDBC driver so DriverManager can find it.
                Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.exit(1);
            }            
            String url = config[6];
            if (url == null || url.isEmpty())
            	url = String.format("jdbc:oracle:%s:@%s:%s:%s", config[0], config[1], config[2], config[3]);            
            System.out.println("\t\t\t" + url);
            connection = DriverManager.getConnection(url, config[4], Utils.decrypt(config[5]));
            // Collects three groups of ids. The first is classes modified at or after dateVersion,
            // which must match dd.mm.yy hh24:mi:ss. The second is child_id of relations whose
            // parent is a class_id reached by walking class_attributes down from the children of
            // modified classes. The third is children of modified classes with distance above
            // zero. UNION ALL keeps duplicates, and the HashSet drops them.
            st = connection.prepareStatement(
                    "with mc as (select c.id from classes c where c.modified >= to_date(?"
                    + ",'dd.mm.yy hh24:mi:ss'))" 
                    + "select * from mc " 
                    + "union all " 
                    + "select child_id from (" 
                    + " select class_id" 
                    + " from class_attributes" 
                    + " connect by self_class_id = prior class_id" 
                    + " start with self_class_id in (select child_id from class_relations, mc where parent_id = mc.id)), class_relations" 
                    + " where class_id = parent_id " 
                    + "union all "
                    + "select child_id from class_relations, mc where parent_id = mc.id and distance > 0");
			System.out.println(Messages.getString("ModelOptimize.Connect"));
            st.setString(1, dateVersion);
            ResultSet rs = st.executeQuery();
            while(rs.next()){
                // The regex cuts everything up to the first # and from the next # to the end, so
                // A#B#C gives B and an id without # stays whole; ID is the column name the first
                // union branch gives.
                classes.add(rs.getString("ID").replaceAll("(^.*?#)|(#.*?$)", ""));
            }
			System.out.println(Messages.getString("ModelOptimize.QueryHasBeenExecuted"));
            rs.close();            
            st.close();            
            if(classes.size() == 0) {  
            	System.out.println(Messages.getString("ModelOptimize.NoNeedToBuildModel"));
                return false;
            } 
            PrintWriter out = null;
            try
            {
                // Classes.txt is overwritten in the working directory on each run that finds
                // changes.
                out = new PrintWriter("Classes.txt");
                for(String className : classes)
                {
                    System.out.println(Messages.getString("ModelOptimize.ListOfModifications") + className + " ");
                    out.println(className);
                }
                out.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new RuntimeException(Messages.getString("ModelOptimize.CanNotCreateListOfModifications"));
            }            
			System.out.println(Messages.getString("ModelOptimize.NeedToBuildModel"));
        }
        catch (SQLException e) {
			System.out.println(Messages.getString("ModelOptimize.SqlError"));
            e.printStackTrace();
			System.out.println('\n' + Messages.getString("ModelOptimize.NeedToBuildModel"));
        }
        finally {
            // closing the connection closes its statement and result set too
            try {
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
		return true;        
	}
}
