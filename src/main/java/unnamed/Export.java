/*
 * Picks from the resolved versions file every module whose build tags contain a mode and downloads
 * each one's jar into TARGET_FOLDER. run checks the options, then start calls export, which first
 * calls resolve to fill list and then downloads. Import reuses resolve, list and TARGET_FOLDER
 * with a start of its own.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

/**
 * Exports the jars of the modules with the export tag
 */
@Parameters(commandDescription = "Выкачивать jar-ы, версий модулей с тегом export, по файлу из параметра -version.")
public class Export implements BMCommand {

  /**
   * export is both the tag sought in build and the default download folder name.
   */
  private static final String MODE = "export"; //$NON-NLS-1$

  private static final String BUILD_PROPS = "build.properties"; //$NON-NLS-1$

  private static Logger logger = Logger.getLogger(Export.class);

  /** folder the jars are downloaded into */
  protected String TARGET_FOLDER = MODE;

  /** modules of the mode */
  protected List<PropertiesXML.Property> list = new ArrayList<>();

  @ParametersDelegate
  protected ParameterList.PomParameters pomParams = new ParameterList.PomParameters();

  @ParametersDelegate
  protected ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();

  @ParametersDelegate
  protected ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

  @ParametersDelegate
  protected ParameterList.ExportParameters exportParams = new ParameterList.ExportParameters();

  @Override
  public void run() {
    vParams.validateCommonParameters();
    sParams.validateCommonParameters();
    start();
  }

  public void start() {
    export(MODE);
  }

  /**
   * Resolves the versions and keeps the modules whose build tags hold the mode in list
   */
  protected void resolve(String mode) {
    // As in Application, the version file and pom names may be replaced and are stored back into
    // the option objects.
    String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
    vParams.propsXml = changedPoms[0];
    pomParams.pom = changedPoms[1];
    List<PropertiesXML.Property> versionMap = new PropertiesXML().init(vParams.propsXml, BUILD_PROPS, sParams.schema,
        pomParams.pom, true);
    // list only grows: each resolve call appends its matches to whatever it already holds.
    for (PropertiesXML.Property property : versionMap) {
      if (property.getBuild().contains(mode)) {
        list.add(property);
      }
    }
  }

  /**
   * Downloads the jars of the modules of the mode into TARGET_FOLDER
   */
  protected void export(String mode) {
    resolve(mode);
    for (PropertiesXML.Property library : list) {
      logger.info(Messages.getString("Export.Downloading") + library); //$NON-NLS-1$
      // Each module goes to downloadLibs with the schema and its own version, all into the same
      // folder.
      Utils.downloadLibs(library, sParams.schema, library.getVersion(), TARGET_FOLDER);
    }
    // The absolute path is logged so the user sees where the relative folder resolved.
    logger.info(Messages.getString("Export.Done") + new File(TARGET_FOLDER).getAbsolutePath()); //$NON-NLS-1$
  }

}
