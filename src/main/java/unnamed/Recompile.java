/*
 * Recompiles operations on a schema by running ddl2hbm in recompile mode against config_app.xml in
 * the working directory. Before that it resolves the properties and pom paths, loads the version
 * properties used to download ddl2hbm, and generates the config when it is missing.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.util.List;

import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription = "Перекомпиляция операций на схеме с помощью DDL2HBM.")
public class Recompile implements BMCommand {
	private static final String POM = "pom_app.xml";
	private static final String BUILD_PROPS = "build.properties";
	private static final String CONFIG = "config_app.xml";
	
	List<PropertiesXML.Property> versionMap;
	@ParametersDelegate
	private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();
	@ParametersDelegate
	private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
	@ParametersDelegate
	private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
	
	public void run() {
		vParams.validateCommonParameters();
		sParams.validateCommonParameters();
		start();
	}

	private void start() {
		Script script = new Script();
		String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);

		vParams.propsXml = changedPoms[0];
		pomParams.pom = changedPoms[1];

        PropertiesXML prop_xml = new PropertiesXML();
        versionMap = prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom);
		script.init(new String[]{sParams.schema, "./", POM, CONFIG});
		
		File conf = new File(CONFIG);
		// An existing config_app.xml is reused unchanged.
		if (!conf.exists()) {
			script.configReplacer();
		}
		
		Utils.downloadDll2hbm(versionMap);
		// The command line is fixed: it expects ddl2hbm.jar in the working directory, passes
		// recompile as the mode and config_app.xml as the config, and runs in the current
		// directory.
		Utils.execProgram("java -cp ddl2hbm.jar recompile " + CONFIG, "./");
	}
}
