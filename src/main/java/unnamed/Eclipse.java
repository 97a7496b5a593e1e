/*
 * Prepares a Settings folder for local runs once the version and schema parameters are validated.
 * It resolves the properties XML and pom, loads the version list, unpacks the bundled
 * LOCAL_CONFIGURATION.zip into the working directory and runs Configuration with the Settings
 * folder. It then places config_orm.xml in Settings, patches the Settings pom repository from the
 * platform version and finishes with SettingHelper. Any exception in these later steps ends the
 * JVM with status 1.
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
import ru.fentetec.platform.configuration.Configuration;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.SettingHelper;
import ru.fentetec.platform.configuration.utils.Utils;

/**
 * Generates configuration parameters for application startup
 *
 */
@Parameters(
  commandDescription = "Генерация конфигурационных параметров для запуска СП."
      + " Файлы конфигурации генерируются со значениями по умолчанию.")
public class Eclipse implements BMCommand {

  private static final String SETTINGS_FOLDER = "Settings/"; //$NON-NLS-1$

  private static final String CONFIG_ORM = "config_orm.xml"; //$NON-NLS-1$

  List<PropertiesXML.Property> versionMap;

  @ParametersDelegate
  private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();

  @ParametersDelegate
  private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();

  @ParametersDelegate
  private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

  public Eclipse() {}

  public Eclipse(ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams,
      ParameterList.PomParameters pomParams) {
    this.sParams = sParams;
    this.vParams = vParams;
    this.pomParams = pomParams;
  }

  @Override
  public void run() {
    // start itself does no checks, so both parameter groups, including ones passed to the
    // constructor, are validated here first.
    vParams.validateCommonParameters();
    sParams.validateCommonParameters();
    start();
  }

  private void start() {

    try {
      // A failure to create Settings/ is only printed and the run continues, so later writes into
      // that folder may fail inside the guarded block.
      FileUtils.forceMkdir(new File(SETTINGS_FOLDER));
    } catch (IOException e1) {
      e1.printStackTrace();
    }

    // The resolved paths are written back into the parameter objects before init and Configuration
    // read them.
    String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
    vParams.propsXml = changedPoms[0];
    pomParams.pom = changedPoms[1];

    versionMap = new PropertiesXML().init(vParams.propsXml, CONFIG_ORM, sParams.schema, pomParams.pom);
    try {
      // The zip is copied from the class path to a file of the same name in the working directory
      // and then unpacked there; getResourceAsStream yields null when the resource is absent.
      Utils.extractResources("LOCAL_CONFIGURATION.zip", //$NON-NLS-1$
          Thread.currentThread().getContextClassLoader().getResourceAsStream("LOCAL_CONFIGURATION.zip")); //$NON-NLS-1$

      Utils.unZip("LOCAL_CONFIGURATION.zip", "./"); //$NON-NLS-1$ //$NON-NLS-2$
      Configuration.main(new String[] { SETTINGS_FOLDER, vParams.propsXml, sParams.schema, pomParams.pom });

      // A schema-specific config_orm.xml in the schema folder takes precedence and is copied into
      // Settings; only when it is missing is the class-path default extracted there.
      File fConfigORM = new File(sParams.schema + "/" + CONFIG_ORM); //$NON-NLS-1$
      if (!fConfigORM.exists()) {
        Utils.extractResources(SETTINGS_FOLDER + CONFIG_ORM,
            Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG_ORM));
      } else {
        FileUtils.copyFile(fConfigORM, new File(SETTINGS_FOLDER + CONFIG_ORM));
      }

      // Because SETTINGS_FOLDER ends in a slash the path reads Settings//pom.xml, which
      // java.io.File normalises to Settings/pom.xml.
      Utils.changeRepoPom(SETTINGS_FOLDER + "/pom.xml", "GlobalSettings.xml", //$NON-NLS-1$ //$NON-NLS-2$
          Utils.getVersionProp(versionMap, Utils.PLATFORM2MCA));

      SettingHelper.main(new String[] { sParams.schema, SETTINGS_FOLDER });

    } catch (Exception e) {
      // Any exception from extraction through SettingHelper prints a message and stack trace, then
      // exits with status 1.
      System.out.println(Messages.getString("Eclipse.Error")); //$NON-NLS-1$
      e.printStackTrace();
      System.exit(1);
    }
  }

}
