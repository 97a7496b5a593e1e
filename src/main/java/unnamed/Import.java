/*
 * Takes the modules of the export mode and looks for each one's artifactId-version.jar in the
 * folder Export downloads into. For each jar found, it writes a minimal pom beside it and deploys
 * the jar with that pom; missing jars are logged and skipped.
 */
package unnamed;

import com.beust.jcommander.Parameters;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

/**
 * Deploys the exported jars to the repository with the coordinates of the versions file
 */
@Parameters(commandDescription = "Публикация jar-ов из каталога export в репозиторий, версии модулей с тегом export"
    + " по файлу из параметра -version.")
public class Import extends Export {

  private static final String MODE = "export"; //$NON-NLS-1$

  private static Logger logger = Logger.getLogger(Import.class);

  @Override
  public void start() {
    resolve(MODE);
    for (PropertiesXML.Property library : list) {
      // For artifactId core and version 1.2 the files are export/core-1.2.jar and
      // export/core-1.2.pom.
      String fileName = library.getArtifactId() + "-" + library.getVersion(); //$NON-NLS-1$
      File jar = new File(TARGET_FOLDER, fileName + ".jar"); //$NON-NLS-1$
      if (!jar.exists()) {
        logger.info(Messages.getString("Import.NotFound") + jar.getPath()); //$NON-NLS-1$
        continue;
      }
      // The pom carries only coordinates, and its artifactId comes from getRepoArtifactId with the
      // schema, so it can differ from the artifactId in the file name.
      String pom = "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n" //$NON-NLS-1$
          + "  <modelVersion>4.0.0</modelVersion>\n" //$NON-NLS-1$
          + "  <groupId>" + library.getGroupId() + "</groupId>\n" //$NON-NLS-1$ //$NON-NLS-2$
          + "  <artifactId>" + Utils.getRepoArtifactId(library, sParams.schema) + "</artifactId>\n" //$NON-NLS-1$ //$NON-NLS-2$
          + "  <version>" + library.getVersion() + "</version>\n" //$NON-NLS-1$ //$NON-NLS-2$
          + "</project>\n"; //$NON-NLS-1$
      File pomFile = new File(TARGET_FOLDER, fileName + ".pom"); //$NON-NLS-1$
      // A .pom left by an earlier run is overwritten.
      Utils.SaveISfile(pom.getBytes(StandardCharsets.UTF_8), pomFile.getPath());
      logger.info(Messages.getString("Import.Deploying") + jar.getPath()); //$NON-NLS-1$
      Utils.mvnDeployJarWithPom(".", jar.getPath(), "", pomFile.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
}
