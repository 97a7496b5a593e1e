/*
 * Builds and deploys a Maven module through a fixed chain. It resolves the version file, prepares
 * the config and pom, runs startDdl2hbm with source2class, runs user hooks around a logged Maven
 * package, parses that log and deploys the resulting jar. The no-argument constructor targets
 * BusinessApplication with pom_app.xml, and subclasses pass their own folder, pom and manifest
 * flag to the protected constructor.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

/**
 * Builds and deploys the business application
 */
@Parameters(commandDescription = "Сборка бизнес-приложения и его публикация в репозиторий.")
public class Application implements BMCommand {

  private static final String BUILD_PROPS = "build.properties";

  private static final String APP_BEFORE_COMPILE = "app_before_compile";

  private static final String APP_AFTER_COMPILE = "app_after_compile";

  private static final String LOG = "app_compile.txt";

  private final String appDir;

  private final String pom;

  private static final String CONFIG = "config_app.xml";

  /** the module has a MANIFEST.MF whose Bundle-Version is renewed */
  private final boolean manifest;

  List<PropertiesXML.Property> versionMap;

  @ParametersDelegate
  private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();

  @ParametersDelegate
  private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();

  @ParametersDelegate
  private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

  public Application() {
    this("BusinessApplication", "pom_app.xml", false);
  }

  public Application(ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams,
      ParameterList.PomParameters pomParams) {
    // this() first sets the default folder, pom and manifest flag, since those final fields are
    // assigned only in the three-argument constructor.
    this();
    this.sParams = sParams;
    this.vParams = vParams;
    this.pomParams = pomParams;
  }

  protected Application(String appDir, String pom, boolean manifest) {
    this.appDir = appDir;
    this.pom = pom;
    this.manifest = manifest;
  }

  @Override
  public void run() {
    vParams.validateCommonParameters();
    sParams.validateCommonParameters();
    start();
  }

  private void start() {
    Script script = new Script();
    try {
      // forceMkdir also creates missing parents and does nothing when the folder already exists.
      FileUtils.forceMkdir(new File(appDir + "/src/main/java")); //$NON-NLS-1$
    } catch (IOException e1) {
      throw new RuntimeException(Messages.getString("Application.CanNotCreateFolder")); //$NON-NLS-1$
    }

    // extractPropsXml may replace both names, and the results are written back into the option
    // objects, so when they are shared with AllCommand its later steps see the new values too.
    String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
    vParams.propsXml = changedPoms[0];
    pomParams.pom = changedPoms[1];

    versionMap = new PropertiesXML().init(vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom, true);

    // Script.init receives, in this order: schema, module folder, module pom, config file, parent
    // pom.
    script.init(new String[] { sParams.schema, appDir, pom, CONFIG, pomParams.pom });

    // The config is generated only when absent from the working folder, so an existing or
    // hand-edited config_app.xml is kept.
    if (!new File(CONFIG).exists()) {
      script.configReplacer();
    }

    Utils.downloadDll2hbm(versionMap);

    Utils.startDdl2hbm(new String[] { CONFIG, "source2class" }); //$NON-NLS-1$

    script.pomVersionReplacer();
    if (manifest) {
      script.manifestVersionReplacer();
    }

    Utils.changeRepoPom(appDir + "/pom.xml", "GlobalSettings.xml", //$NON-NLS-1$ //$NON-NLS-2$
        Utils.getVersionProp(versionMap, Utils.PLATFORM2MCA));

    Utils.userScripts(APP_BEFORE_COMPILE);

    System.out.println(Messages.getString("Application.Deploy") + appDir); //$NON-NLS-1$

    // Maven output goes to app_compile.txt, which the AppCompileLogParser run below reads.
    Utils.mvnPackageLog(appDir, LOG);

    Utils.startDdl2hbm(new String[] { CONFIG, "AppCompileLogParser", LOG }); //$NON-NLS-1$

    // When the static Utils.error is true, the JVM exits with status 1. Nothing is deployed, the
    // after-compile scripts don't run, and under AllCommand the remaining steps are cut off as
    // well.
    if (Utils.error) {
      System.out.println(Messages.getString("Application.ErrorOccured")); //$NON-NLS-1$
      System.exit(1);
    }

    Utils.mvnDeployJar(appDir, Utils.getJarName(appDir + "/target")); //$NON-NLS-1$

    Utils.userScripts(APP_AFTER_COMPILE);
  }
}
