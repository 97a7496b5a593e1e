/*
 * Prepares a Maven test build in the working directory. It copies GlobalSettings.xml from two
 * levels up and generates pom.xml from the version properties. It then edits that pom, replacing
 * versions, repository settings and a test build tag driven by the sql test parameter. The order
 * matters: the pom must exist before the replacers run, and the repository change names the local
 * GlobalSettings.xml copy.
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
import ru.fentetec.platform.configuration.pom.PomConfigurator;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription = "Генерация pom.xml и junit-settings.xml для запуска тестов 2 MCA.", hidden = true)
public class Tests implements BMCommand {	
	private static final String POM = "pom.xml";
	private static final String BUILD_PROPS = "build.properties";
	private static final String JUNIT_SETTINGS = "junit-settings.xml";
	
	List<PropertiesXML.Property> versionMap;
	@ParametersDelegate
	private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();
	@ParametersDelegate
	private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();	
	@ParametersDelegate
	private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
	@ParametersDelegate
	private ParameterList.TestParameters testParams = new ParameterList.TestParameters();
	
	public void run() {
		vParams.validateCommonParameters();
		sParams.validateCommonParameters();
		start();
	}
	
	private void start () {				
		Script script = new Script();
		PropertiesXML prop_xml = new PropertiesXML();
		
		File globalSettings = new File("../../GlobalSettings.xml");

		String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
		vParams.propsXml = changedPoms[0];
		pomParams.pom = changedPoms[1];
		
		try {
			// The copy keeps the file's date; if it fails, a message with the expected path is
			// printed and nothing is generated.
			FileUtils.copyFileToDirectory(globalSettings, new File("./"), true);
		} catch (IOException e) {
			System.out.println(Messages.getString("Tests.CanNotOpenGlobalSettings") + globalSettings.getAbsolutePath());
			return;
		}	
		
		versionMap = prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom);
		PomConfigurator.createTestPomXml(versionMap, POM, sParams.schema);
								
		// Script is initialised with pom.xml and junit-settings.xml only after createTestPomXml
		// has written the pom.
		script.init(new String[]{sParams.schema, "./", POM, JUNIT_SETTINGS});
		System.out.println(Messages.getString("Tests.VersionReplacementInPom"));
    	script.pomVersionReplacer();
		System.out.println(Messages.getString("Tests.RepositoryReplacementInPom"));
    	Utils.changeRepoPom(POM, "GlobalSettings.xml", Utils.getVersionProp(versionMap,Utils.PLATFORM2MCA));		
    	script.testBuildTagReplacer(testParams.sql);
	}
}
