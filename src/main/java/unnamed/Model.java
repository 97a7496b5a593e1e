/*
 * Builds the business-model jar and deploys it, all inside start in a fixed order: create the
 * working directory, resolve versions from the properties XML, prepare the config, run ddl2hbm in
 * "meta2class" mode, optionally compile constraints and indexes, set versions and repository in
 * the pom, run user scripts, move settings and version files to resources, package with Maven,
 * repack and deploy. The Script created in start is passed to startCompilerRunner so it reuses the
 * schema parameters from that init call. Constraints and indexes are only built when the resolved
 * parent pom is the DBI one.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription = "Сборка бизнес-модели.")
public class Model implements BMCommand {

	private static String TYPE = "BusinessModel";
	private final static String POM = "pom_model.xml";
	private final static String CONFIG = "config_orm.xml";
	private final static String BUILD_PROPS = "build.properties";
	private final static String SETTING_OLD_PATH = "/src/main/java/settings.xml";
	private final static String VERSION_OLD_PATH = "/src/main/java/version.info";
	private final static String SETTING_NEW_PATH = "/src/main/resources/settings.xml";
	private final static String VERSION_NEW_PATH = "/src/main/resources/version.info";
	private final static String ORM_BEFORE_COMPILE = "orm_before_compile";
	private final static String ORM_AFTER_COMPILE = "orm_after_compile";
    /**
     * Compared with pomParams.pom after extractPropsXml has possibly replaced it.
     */
    private final static String POM_DBI = "platform-parent-pom-dbi";	

	List<PropertiesXML.Property> versionMap;

	// Контейнеры для параметров из строки
	@ParametersDelegate
	private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();
	@ParametersDelegate
	private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
	@ParametersDelegate
	private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
	@ParametersDelegate
	private ParameterList.ModelParameters modelParams = new ParameterList.ModelParameters();
	@ParametersDelegate
	private ParameterList.MainfestParameters manifestParams = new ParameterList.MainfestParameters();

	public Model() {
	}

	public Model(ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams,
			ParameterList.ModelParameters modelParams, ParameterList.MainfestParameters manifestParams, ParameterList.PomParameters pomParams) {
		this.sParams = sParams;
		this.modelParams = modelParams;
		this.manifestParams = manifestParams;
		this.vParams = vParams;
		this.pomParams = pomParams;
	}

	@Override
	public void run() {
		vParams.validateCommonParameters();
		sParams.validateCommonParameters();
		start();
	}

	private void start() {

		Script script = new Script();
		PropertiesXML prop_xml = new PropertiesXML();

		try {
			FileUtils.forceMkdir(new File(TYPE));
		} catch (IOException e1) {
			throw new RuntimeException(Messages.getString("Model.CanNotCreateDirectory"));
		}

		// Element 0 replaces the properties XML and element 1 the pom name, which the DBI checks
		// below use.
		String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
		vParams.propsXml = changedPoms[0];
		pomParams.pom = changedPoms[1];
		versionMap = prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom, true);

		// Unlike the metamodel build, the resolved parent pom name is passed as a fifth argument.
		script.init(new String[] { sParams.schema, TYPE, POM, CONFIG, pomParams.pom });

		File conf = new File(CONFIG);

		// An existing config_orm.xml is reused; only a missing one is generated.
		if (!conf.exists()) {
			script.configReplacer();
		}

		Utils.downloadDll2hbm(versionMap);

		// Copies the DTD from the classpath into the working directory before ddl2hbm runs.
		Utils.extractResources("hibernate-mapping-3.0.dtd",
				Thread.currentThread().getContextClassLoader().getResourceAsStream("hibernate-mapping-3.0.dtd"));

		Utils.startDdl2hbm(new String[] { CONFIG, "meta2class" });

		// Example: pom "platform-parent-pom-dbi" with noConstraints false runs the compiler with
		// "-c" on the constraints directory; any other pom skips it.
		if (!modelParams.noConstraints && pomParams.pom.equals(POM_DBI)) {
			startCompilerRunner(script, "-c", "/src/main/resources/ru/fentetec/platform/business/constraints/");
		}

		if (!modelParams.noIndexes && pomParams.pom.equals(POM_DBI)) {
			startCompilerRunner(script, "-i", "/src/main/resources/ru/fentetec/platform/business/indexes/");
		}

		script.pomVersionReplacer();

		Utils.changeRepoPom(TYPE + "/pom.xml", "GlobalSettings.xml",
				Utils.getVersionProp(versionMap, Utils.PLATFORM2MCA));

		Utils.userScripts(ORM_BEFORE_COMPILE);

		// A failed move is only printed and the build goes on to packaging.
		try {
			System.out.println(Messages.getString("Model.Movement") + TYPE + SETTING_OLD_PATH + Messages.getString("Model.And")
					+ TYPE + VERSION_OLD_PATH + Messages.getString("Model.In") + TYPE + SETTING_NEW_PATH
					+ Messages.getString("Model.And") + TYPE + VERSION_NEW_PATH);
			FileUtils.moveFile(new File(TYPE + SETTING_OLD_PATH), new File(TYPE + SETTING_NEW_PATH));
			FileUtils.moveFile(new File(TYPE + VERSION_OLD_PATH), new File(TYPE + VERSION_NEW_PATH));
		} catch (IOException e) {
			System.out.println(Messages.getString("Model.CanNotMoveSettingsXmlAndVersionInfo"));
			e.printStackTrace();
		}

		System.out.println("Maven package " + TYPE);

		// The OSGi manifest flag chooses between the OSGi and the plain Maven package goal.
		if (manifestParams.osgiManifest) {
			Utils.mvnOSGIPackage(TYPE);
		} else {
			Utils.mvnPackage(TYPE);
		}

		// Utils.error is a static flag set by the earlier Utils steps; exiting with 1 here stops
		// before repack and deploy.
		if (Utils.error) {
			System.out.println(Messages.getString("Model.ErrorOccured"));
			System.exit(1);
		}

		// The jar name is read from the target directory that packaging just filled.
		String jarName = Utils.getJarName(TYPE + "/target");

		// Repacking runs only when the repack tool download reports success.
		if (Utils.downloadJarRepack(versionMap)) {
			Utils.startJarRepack(jarName);
		}

		Utils.mvnDeployJar(TYPE, jarName);

		// Post-compile user scripts run only after the deploy call returns.
		Utils.userScripts(ORM_AFTER_COMPILE);
	}

	/**
	 * Runs the business compiler for one kind of artefact, selected by flag, writing under path
	 * relative to the Java source root of the config. A RuntimeException from the runner download
	 * is caught and the method returns, so the model build continues without constraints or
	 * indexes. The metamodel connection gets host and port "empty" and blank credentials, while
	 * the main schema parameters come from the Script initialised in start.
	 */
	private void startCompilerRunner(Script script, String flag, String path) {
		try {
			Utils.downloadCompilerRunner(versionMap);
		} catch (RuntimeException e) {
			System.out.println(Messages.getString("Model.IgnoringBusinessConstraintsBuildingInModel"));
			return;
		}
		Map<String, String> schemaParameters = script.getSchemaParameters();
		Map<String, String> metamodelSchemaParameters = new HashMap<>();
		metamodelSchemaParameters.put("host", "empty");
		metamodelSchemaParameters.put("port", "empty");
		metamodelSchemaParameters.put("user", "");
		metamodelSchemaParameters.put("psw", "");

		// Example: with flag "-i", path becomes the Java path of config_orm.xml followed by
		// "/src/main/resources/ru/fentetec/platform/business/indexes/".
		path = Script.getJavaPath(CONFIG) + path;
		Utils.startCompilerRunner(schemaParameters, metamodelSchemaParameters, new String[] { flag, "-t", path, "-b", "500" });
	}
}
