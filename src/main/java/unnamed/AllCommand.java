/*
 * Runs the model, application, optional metamodel and Eclipse steps in that order with one shared
 * set of option objects. A value that one step rewrites, such as the pom or version file name, is
 * therefore what the later steps see.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import ru.fentetec.platform.buildmanager.utils.ParameterList;

/**
 * Builds the business model, the business application, the metamodel (DBI only) and the settings in one run
 */
@Parameters(commandDescription = "Сборка бизнес-модели, бизнес-приложения, метамодели (только для DBI)"
    + " и генерация конфигурационных параметров.")
public class AllCommand implements BMCommand {

  private static final String POM_DBI = "platform-parent-pom-dbi"; //$NON-NLS-1$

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

  @Override
  public void run() {
    // Checking both options up front stops the whole chain before any step has done work.
    vParams.validateCommonParameters();
    sParams.validateCommonParameters();
    new Model(sParams, vParams, modelParams, manifestParams, pomParams).run();
    new Application(sParams, vParams, pomParams).run();
    // This test runs after Model and Application, so it sees any pom name that extractPropsXml
    // substituted there; a missing -pom skips the metamodel.
    if (POM_DBI.equals(pomParams.pom)) {
      new MetaModel(sParams, vParams, pomParams).run();
    }
    new Eclipse(sParams, vParams, pomParams).run();
  }
}
