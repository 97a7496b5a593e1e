/*
 * Builds and optionally redeploys the business application through one fixed sequence in start().
 * It creates the BusinessApplication source folder and resolves the properties XML and pom paths
 * from the parameter objects. It then loads the version list, runs the ddl2hbm tool, patches the
 * module pom, and runs user hook scripts around a Maven package step whose log is parsed
 * afterwards. With the update option it deploys the built jar and prints Classes.txt; otherwise it
 * exits with status 1 when the shared Utils error flag is set.
 */
package unnamed;

import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.commons.io.FileUtils;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

/**
 * Deploy application: generate jars
 */
public class ApplicationOptimize {

  private static final String APP_DIR = "BusinessApplication";

  private static final String BUS_APP_FULL_PATH = "BusinessApplication/src/main/java";

  /**
   * Overwritten in start() with the BusinessApplication version from the version list; being
   * static, the value is shared by all instances.
   */
  private static String version = "PROD";

  private static final String POM = "pom_app_optimize.xml";

  private static final String CONFIG = "config_app_optimize.xml";

  private static final String BUILD_PROPS = "build.properties";

  private static final String APP_BEFORE_COMPILE = "app_before_compile";

  private static final String APP_AFTER_COMPILE = "app_after_compile";

  private static final String APP_ANT = "app_ant";

  private static final String LOG = "app_compile.txt";

  private static String BUILD_XML = "build.xml";

  private static final String SETTING_OLD_PATH = "/src/main/java/settings.xml";

  private static final String VERSION_OLD_PATH = "/src/main/java/version.info";

  private static final String SETTING_NEW_PATH = "/src/main/resources/settings.xml";

  private static final String VERSION_NEW_PATH = "/src/main/resources/version.info";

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
   * Replaces the default parameter objects with the given ones by reference, so the resolved
   * propsXml and pom paths that start() writes into vParams and pomParams are visible to the
   * caller.
   */
  public ApplicationOptimize(ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams,
      ParameterList.OptimizeParameters optimizeParams, ParameterList.PomParameters pomParameters) {
    this.sParams = sParams;
    this.optimizeParams = optimizeParams;
    this.vParams = vParams;
    this.pomParams = pomParameters;
  }

  public void start() {
    Script script = new Script();
    PropertiesXML prop_xml = new PropertiesXML();
    try {
      // forceMkdir also creates missing parent folders and succeeds if the folder already exists;
      // a failure aborts the run before any later step.
      FileUtils.forceMkdir(new File(BUS_APP_FULL_PATH));
    } catch (IOException e1) {
      throw new RuntimeException(Messages.getString("Application.CanNotCreateFolder")); //$NON-NLS-1$
    }

    // Element 0 replaces the properties XML path and element 1 the pom path; both are reassigned
    // before init reads them.
    String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
    vParams.propsXml = changedPoms[0];
    pomParams.pom = changedPoms[1];

    this.versionMap = prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom, true);

    version = Utils.getVersionProp(versionMap, Utils.BUSINESS_APP);

    script.init(new String[] { sParams.schema, APP_DIR, POM, CONFIG, pomParams.pom });

    /* create the config if it is missing */
    File conf = new File(CONFIG);
    // The config is generated only when absent, so an existing config_app_optimize.xml in the
    // working directory is reused unchanged.
    if (!conf.exists()) {
      script.configReplacer();
    }

    /* download ddl2hbm */
    Utils.downloadDll2hbm(versionMap);

    Utils.startDdl2hbm(new String[] { CONFIG, "source2class" }); //$NON-NLS-1$

    /* replace versions in the pom */
    script.pomVersionReplacer(3);

    /* replace MCA link to platform's MCA */
    Utils.changeRepoPom(APP_DIR + "/pom.xml", "GlobalSettings.xml", //$NON-NLS-1$ //$NON-NLS-2$
        Utils.getVersionProp(versionMap, Utils.PLATFORM2MCA));

    Utils.userScripts(APP_BEFORE_COMPILE);

    System.out.println(Messages.getString("Application.Deploy") + APP_DIR); //$NON-NLS-1$

    // The Maven package output is written to app_compile.txt, which the next call hands to the
    // AppCompileLogParser run together with the config.
    Utils.mvnPackageLog(APP_DIR, LOG);

    Utils.startDdl2hbm(new String[] { CONFIG, "AppCompileLogParser", LOG }); //$NON-NLS-1$

    // With update set, an exception from the deploy exits with status 1; without it, the exit
    // depends on the shared Utils.error flag.
    if (optimizeParams.update) {
      try {
        // For schema ABC and version 1.0 the jar is lib/business-application-ABC-1.0.jar and the
        // flags become " -Dsources=lib/business-application-ABC-1.0-sources.jar". The pom path is
        // BusinessApplication/unpack-tmp/META-INF/maven/ibso/business-application-ABC/pom.xml,
        // resolved against the working directory.
        String jarName = "lib/business-application-" + sParams.schema + "-" + version + ".jar"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        String additionalFlags = " -Dsources=" + jarName.replace(".jar", "-sources.jar"); //$NON-NLS-1$ //$NON-NLS-2$
        String pomFile = new File(
            APP_DIR + "/unpack-tmp/META-INF/maven/ibso/business-application-" + sParams.schema + "/pom.xml") //$NON-NLS-1$ //$NON-NLS-2$
                .getAbsolutePath();
        Utils.mvnDeployJarWithPom(APP_DIR, jarName, additionalFlags, pomFile);
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println(Messages.getString("Application.ErrorOccured")); //$NON-NLS-1$
        System.exit(1);
      }
      System.out.println(Messages.getString("ApplicationOptimize.BusinessApplicationUpdated")); //$NON-NLS-1$

      // Classes.txt is optional; when present it is echoed line by line, and
      // RandomAccessFile.readLine maps each byte to one char without charset decoding.
      File classes = new File("Classes.txt"); //$NON-NLS-1$
      if (classes.exists()) {
        System.out.println(Messages.getString("ApplicationOptimize.FollowingTypesChanged")); //$NON-NLS-1$
        RandomAccessFile raf = null;
        String line = ""; //$NON-NLS-1$
        try {
          raf = new RandomAccessFile("Classes.txt", "r"); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (FileNotFoundException e) {
          throw new RuntimeException(Messages.getString("ApplicationOptimize.ClassesTxtNotFound")); //$NON-NLS-1$
        }

        try {
          while ((line = raf.readLine()) != null) {
            System.out.println(line);
          }
          raf.close();
        } catch (IOException e) {
          e.printStackTrace();
          throw new RuntimeException(Messages.getString("ApplicationOptimize.CanNotReadClassesTxt")); //$NON-NLS-1$
        }
      }
    } else {
      if (Utils.error) {
        System.out.println(Messages.getString("Application.ErrorOccured")); //$NON-NLS-1$
        System.exit(1);
      }
    }

    // Runs after either branch unless an earlier step has already exited the JVM.
    Utils.userScripts(APP_AFTER_COMPILE);
  }
}
