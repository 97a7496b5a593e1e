/*
 * Runs the inherited export with mode "bundle", then turns the inherited property list into a
 * Maven artifactItems XML fragment. Each property becomes one artifactItem filled from TEMPLATE,
 * and the whole fragment is saved as bundle/pom-fragment.xml.
 */
package unnamed;

import com.beust.jcommander.Parameters;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.apache.log4j.Logger;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.configuration.utils.PropertiesXML;

/**
 * Exports bundle jars and writes a pom fragment with their artifact items
 *
 */
@Parameters(
  commandDescription = "Выкачивать jar-ы, версий модулей с тегом bundle, по файлу из параметра -version.",
  hidden = true)
public class Bundle extends Export {

  private static final String MODE = "bundle";

  private static final String TEMPLATE = "<artifactItem>\r\n" + //$NON-NLS-1$
      "    <groupId>${groupId}</groupId>\r\n" + //$NON-NLS-1$
      "    <artifactId>${artifactId}</artifactId>\r\n" + //$NON-NLS-1$
      "    <version>${version}</version>\r\n" + //$NON-NLS-1$
      "    <type>jar</type>\r\n" + //$NON-NLS-1$
      "    <overWrite>true</overWrite>\r\n" + //$NON-NLS-1$
      "    <destFileName>${destFileName}</destFileName>\r\n" + //$NON-NLS-1$
      "    <outputDirectory>${outputDirectory}</outputDirectory>\r\n" + //$NON-NLS-1$
      "</artifactItem>\r\n"; //$NON-NLS-1$

  private static Logger logger = Logger.getLogger(Bundle.class);

  /**
   * Points the inherited TARGET_FOLDER at the mode name; createArtifactItems builds the fragment
   * file path from it.
   */
  public Bundle() {
    TARGET_FOLDER = MODE;
  }

  @Override
  public void start() {
    export(MODE);
    createArtifactItems();
  }

  private void createArtifactItems() {
    StringBuilder fragment = new StringBuilder(
        "<artifactItems xmlns=\"http://maven.apache.org/POM/4.0.0\">\r\n"); //$NON-NLS-1$
    for (PropertiesXML.Property library : list) {
      // The "-parent" test runs on the joined artifactId-version name, so a match in either part
      // skips the entry. For artifactId core and version 1.2 the name is core-1.2 and destFileName
      // is core-1.2.jar. A null artifactId or version throws NullPointerException at concat.
      String libraryName = library.getArtifactId().concat("-").concat(library.getVersion()); //$NON-NLS-1$
      if (libraryName.contains("-parent")) { //$NON-NLS-1$
        continue;
      }
      // String.replace substitutes every literal occurrence of each placeholder, and every entry
      // shares exportParams.destFolder as its output directory.
      fragment.append(TEMPLATE.replace("${groupId}", library.getGroupId()) //$NON-NLS-1$
          .replace("${artifactId}", library.getArtifactId()).replace("${version}", library.getVersion()) //$NON-NLS-1$ //$NON-NLS-2$
          .replace("${destFileName}", libraryName.concat(".jar")) //$NON-NLS-1$ //$NON-NLS-2$
          .replace("${outputDirectory}", exportParams.destFolder)); //$NON-NLS-1$
    }
    fragment.append("</artifactItems>\r\n"); //$NON-NLS-1$
    File file = new File(TARGET_FOLDER.concat("/pom-fragment.xml")); //$NON-NLS-1$
    logger.info(Messages.getString("Bundle.WritingPomFragment") + file.getAbsolutePath()); //$NON-NLS-1$
    // FileWriter uses the platform default charset and the text keeps the template's CRLF endings;
    // a write failure is logged and ends the JVM with status 1.
    try (Writer writer = new FileWriter(file)) {
      writer.write(fragment.toString());
    } catch (Exception e) {
      logger.error(Messages.getString("Bundle.CanNotSaveFile") + e.getMessage(), e); //$NON-NLS-1$
      System.exit(1);
    }
  }

}
