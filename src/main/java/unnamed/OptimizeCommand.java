/*
 * Runs the optimize command: after validating the version and schema parameters, it patches the
 * business-model jar with ModelOptimize and then runs ApplicationOptimize.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import ru.fentetec.platform.buildmanager.utils.ParameterList;

@Parameters(commandDescription = "Валидация бизнес-приложения только для измененных ТБП и операций " + 
		"с момента времени указанного в файле version.info в business-model-*.jar и business-application-*.jar." )
public class OptimizeCommand implements BMCommand {
	@ParametersDelegate
	private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
	@ParametersDelegate
	private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
	@ParametersDelegate
	private ParameterList.OptimizeParameters optimizeParams = new ParameterList.OptimizeParameters();
	@ParametersDelegate
	private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();
	
	public void run() {
		vParams.validateCommonParameters();
		sParams.validateCommonParameters();
		
		// Both steps get the same parameter objects, so ApplicationOptimize sees the propsXml and
		// pom paths rewritten by ModelOptimize. When no model change is found, start returns
		// normally and the application step still runs.
		ModelOptimize m = new ModelOptimize(sParams, vParams, optimizeParams, pomParams);
		m.start();
		
		ApplicationOptimize a = new ApplicationOptimize(sParams, vParams, optimizeParams, pomParams);
		a.start();
	}	
}
