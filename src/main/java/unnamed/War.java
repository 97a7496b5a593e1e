/*
 * Builds a web archive from the working directory and then copies it into a dated folder. run
 * checks the settings first: it reads the wars folder from GlobalSettings.xml and applies flags.
 * Then buildWar loads versions from the properties XML and writes one of four pom.xml variants. It
 * unpacks bundled resources, writes version.info, optionally patches jars for debug, runs Maven
 * and places the result. The static version fields and versionMap are filled in buildWar and read
 * later in that same method, so validateParams must run before buildWar.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.pom.PomConfigurator;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription = "Сборка web-архива 2 МСА")
public class War implements BMCommand {

    private static final String SRC_MAIN_WEBAPP = "src/main/webapp/";
    private static final String WEB_XML_FILEPATH = "src/main/webapp/WEB-INF/web.xml";
    /**
     * Holds "PROD" until buildWar replaces it with the business application version from
     * versionMap.
     */
    private static String version = "PROD";
    private static String platform2mcaVersion = ""; //дефолтное значение
    private final String BUILD_PROPS = "build.properties";
    private static String DOWNLOAD_JAR_XML = "war_download_jar.xml";
    private static final String POM_DBI = "platform-parent-pom-dbi";
    private String warsFolder;
    List<PropertiesXML.Property> versionMap;

    @ParametersDelegate
    private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();

    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();

    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

    @ParametersDelegate
    private ParameterList.WarParameters warParams = new ParameterList.WarParameters();

    @ParametersDelegate
    private ParameterList.MainfestParameters mParams = new ParameterList.MainfestParameters();

    /**
     * Validation must come first because it sets warsFolder and may force the schema that buildWar
     * uses everywhere.
     */
    @Override
    public void run() {
        validateParams();
        buildWar();
    }

    private void validateParams() {
        // A missing or unparsable GlobalSettings.xml ends the process with exit status 1 before
        // anything is built.
        Document doc = Utils.getParseDoc("GlobalSettings.xml", false);
        if (doc == null) {
            File f = new File("GlobalSettings.xml");
            System.out.println(Messages.getString("War.CanNotOpenGlobalSettings") + f.getAbsolutePath());
            System.exit(1);
        }
        warsFolder = Utils.getWarsFolder(doc);

        // EXCLUDE_LIBS is a static flag. Setting it here is what later lets the build choose the
        // war_no_driver profile.
        if (warParams.exclude_libs) {
            PropertiesXML.EXCLUDE_LIBS = true;
        }

        // With no_schema, every later schema-dependent step uses "proxy", including the shorter
        // war name built below.
        if (warParams.no_schema) {
            sParams.schema = "proxy";
        }

        vParams.validateCommonParameters();
        sParams.validateCommonParameters();
    }

    private void buildWar() {

        if (warParams.skip_adg) {
            removeAdgDir();
        }

        PropertiesXML pXML = new PropertiesXML();
        // extractPropsXml returns the properties XML path in slot 0 and the pom name in slot 1.
        // Both replace the values given on the command line.
        String[] poms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
        vParams.propsXml = poms[0];
        pomParams.pom = poms[1];
        versionMap = pXML.init(vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom, true);
        version = Utils.getVersionProp(versionMap, Utils.BUSINESS_APP);
        platform2mcaVersion = Utils.getVersionProp(versionMap, Utils.PLATFORM2MCAVERSION);

        // The four branches are exclusive and checked in this order. So osgiManifest wins over
        // proxy_job, which wins over metamodel.
        if (mParams.osgiManifest) {
            // The download descriptor is prepared from the same properties before Ant runs it to
            // fetch jars for the OSGi build.
            pXML.init(vParams.propsXml, DOWNLOAD_JAR_XML, sParams.schema, pomParams.pom, true);
            Utils.callAnt("./", sParams.schema, DOWNLOAD_JAR_XML);
            Utils.extractServices(List.of("cda-settings.dtd"));
            PomConfigurator.createOSGIPomXml(versionMap, "pom.xml", sParams.schema);
        } else if (warParams.proxy_job) {
            PomConfigurator.createProxyJobWarPomXml(versionMap, "pom.xml", sParams.schema);
        } else if (warParams.metamodel) {
            PomConfigurator.createWarWithMetamodelPomXml(versionMap, "pom.xml", sParams.schema, warParams.debug);
        } else {
            PomConfigurator.createWarPomXml(versionMap, "pom.xml", sParams.schema, warParams.debug);
        }

        // The bundled for_wars.zip is copied out of the classpath and unpacked over the working
        // directory.
        Utils.extractResources("for_wars.zip",
                Thread.currentThread().getContextClassLoader().getResourceAsStream("for_wars.zip"));
        Utils.unZip("for_wars.zip", "./");

        File webXml = new File(WEB_XML_FILEPATH);
        // An existing web.xml is kept as is. The bundled one is used only when none is present.
        if (!webXml.exists()) {
            // The regex picks the newer descriptor for 2.50 and above or any 3.x. For example,
            // "2.57.1" and "2.100.0" get web.xml, while "2.4.3" gets web_old.xml.
            String webXmlVersion = platform2mcaVersion.matches("(2\\.([5-9]\\d|\\d{3,})\\..*)|(3\\..*)") ?
                    "web.xml" : "web_old.xml";
            Utils.extractResources(WEB_XML_FILEPATH,
                    Thread.currentThread().getContextClassLoader().getResourceAsStream(webXmlVersion));
        }

        //создаём файл версии
        createVersionInfo(platform2mcaVersion,
                pomParams.pom.equals(POM_DBI) ? "DBI" : "PROD",
                SRC_MAIN_WEBAPP + "version.info");


        String warName = warParams.proxy_job ? "proxy-job-" : "platform2mca-";
        // Schema "proxy" names the file after the platform version. Otherwise the version is
        // upper-cased before "-SNAPSHOT" is stripped, so "1.2-snapshot" with schema "abc" gives
        // "1.2-abc".
        String warPath = "target/" + warName +
                (sParams.schema.equals("proxy") ? platform2mcaVersion :
                        version.toUpperCase().replace("-SNAPSHOT", "") + "-" + sParams.schema);

        // In debug mode each listed artifact gets a remote descriptor and its jar is downloaded
        // into lib. rebel.xml and rebel-remote.xml are then zipped into that jar.
        if (warParams.debug) {
            try {
                File[] rebelFiles = {new File("rebel.xml"),
                        new File("rebel-remote.xml")};
                List<PropertiesXML.Property> artifacts = Utils.parseLibs(new File(vParams.propsXml), "wars", "ibso", sParams.schema);
                PomConfigurator.createJRebelXml(sParams.schema);
                for (PropertiesXML.Property artifact : artifacts) {
                    PomConfigurator.createJRebelRemoteXml(artifact.artifactId);
                    Utils.downloadLibs(artifact, sParams.schema, version, "lib");
                    Utils.zipFiles(new File("./lib/" + artifact.artifactId + "-" + artifact.version + ".jar"), rebelFiles);

                }
            } catch (IOException e) {
                // The IOException is rethrown unchecked with only its message, so the original
                // stack trace is not kept.
                throw new RuntimeException(e.getMessage());
            }
        }

        if (mParams.osgiManifest) {
            Utils.mvnOSGIPackage("./");
        } else {
            String profile = "-Pwar";
            String version2MCA = Utils.getVersionProp(versionMap, Utils.PLATFORM2MCA);
            // The war_no_driver profile is chosen only when the platform version property
            // literally reads DBI (any case) and library exclusion is on.
            if ("DBI".equalsIgnoreCase(version2MCA) && PropertiesXML.EXCLUDE_LIBS) {
                profile = "-Pwar_no_driver";
            }
            Utils.mvnPackage("./", profile);
        }

        // Utils.error is a shared flag set by the earlier Utils calls. Any error stops the build
        // with exit status 1 before the war is looked for.
        if (Utils.error) {
            System.out.println(Messages.getString("War.ErrorOccured"));
            System.exit(1);
        }

        File warFile = new File(warPath + ".war");
        if (mParams.osgiManifest) {
            // Maven writes the plain .war name, so the OSGi output is renamed with an -osgi suffix
            // before it is copied.
            File osgiWarFile = new File(warFile.getAbsolutePath().replace(".war", "-osgi.war"));
            warFile.renameTo(osgiWarFile);
            warFile = osgiWarFile;
        }

        if (warsFolder != null) {
            Calendar cd = Calendar.getInstance();
            // From 20:00 on, the date moves to the next day. A build at 20:15 lands in the
            // following day's folder.
            if (cd.get(Calendar.HOUR_OF_DAY) > 19) {
                cd.add(Calendar.DATE, 1);
            }

            String timestamp = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(cd.getTime());
            // The timestamp is appended to warsFolder with no separator added, so the configured
            // folder must end with one.
            File dir = new File(warsFolder + timestamp);
            System.out.println("----------------------------------------------------------------------");
            // On non-Windows systems the war is staged under the local WARS/<date> folder and
            // moved by moveWars_linux. On Windows it is copied straight into the wars folder.
            if (!System.getProperty("os.name").contains("Windows") && !System.getProperty("os.name").contains("windows")) {
                try {
                    FileUtils.copyFileToDirectory(warFile, new File("WARS/" + timestamp), true);
                    if (warParams.deploy) {
                        // With deploy set, an empty marker file with the same base name and a
                        // .deploy extension is created next to the staged war.
                        new File("WARS/" + timestamp + "/" +
                                warFile.getName().replace(".war", ".deploy")).createNewFile();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e.getMessage());
                }

                if (!warParams.skip_movement_linux) {
                    System.out.println(Messages.getString("War.WarMovement"));
                    Utils.moveWars_linux(timestamp, warsFolder);
                } else {
                    System.out.println("Skip war movement because 'skip_movement_linux' flag");
                }
            } else { // type of System = Windows
                try {
                    FileUtils.copyFileToDirectory(warFile, dir, true);
                } catch (IOException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
            System.out.println("----------------------------------------------------------------------");
        }
    }

    /**
     * Создаёт файл с информацией о версии
     *
     * @param platform2mcaVersion Версия плтформы
     * @param appType            PROD или DBI
     * @param path               Путь к файлу, содержащему информацию о версии
     */
    private void createVersionInfo(String platform2mcaVersion, String appType, String path) {
        // The version must contain a dot. The text before the last dot becomes app.version and the
        // rest becomes app.buildNumber, so "2.57.13" gives 2.57 and 13.
        File file = new File(path);
        //если файл уже существует, версия в нём не обновится
        if (file.exists()) {
            // The file is left untouched when it exists, so a version.info shipped in the webapp
            // sources wins over the computed values.
            System.out.println(String.format(Messages.getString("War.VersionsInfoFileExists"), file.getAbsolutePath()));
            return;
        }

        PrintWriter writer = null;
        try {
            System.out.println(String.format(Messages.getString("War.CreatingVersionsInfoFile"), file.getAbsolutePath()));
            writer = new PrintWriter(new FileOutputStream(file));
            writer.println("app.version=" + platform2mcaVersion.substring(0, platform2mcaVersion.lastIndexOf(".")));
            writer.println("app.buildNumber=" + platform2mcaVersion.substring(platform2mcaVersion.lastIndexOf(".") + 1));
            writer.println("app.buildTimestamp=" + new Date());
            writer.println("app.buildUser=" + System.getProperty("user.name"));
            writer.println("app.type=" + appType);
            writer.close();
        } catch (FileNotFoundException e) {
            // A file that cannot be opened is only reported, and the build carries on without
            // version.info.
            e.printStackTrace();
        }
    }


    private void removeAdgDir() {
        System.out.println("Removing directory and files:");
        // The generated method and view implementations and mappings.lst are removed so the build
        // runs without them. deleteQuietly handles both directories and files and ignores missing
        // paths.
        File[] dirs = {new File("Platform2MCA/src/main/java/platform/methods/impl"),
                new File("Platform2MCA/src/main/java/platform/views/impl"),
                new File("Platform2MCA/src/main/resources/META-INF/mappings.lst")};
        for (File currentFile : dirs) {
            System.out.println("\t\t" + currentFile.getAbsolutePath());
            FileUtils.deleteQuietly(currentFile);
        }
    }
}
