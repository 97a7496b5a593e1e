/*
 * Builds every kind of pom that PomConfigurator offers from one list of module versions. It then
 * reparses the output with the JDK DOM parser, so a file that is not well-formed fails the test.
 * After that it checks a few values that identify each pom type.
 */
package ru.fentetec.platform.configuration.pom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import ru.fentetec.platform.configuration.utils.PropertiesXML;

/** Every pom that PomConfigurator writes must be one Maven can read */
class PomConfiguratorTest {

  @TempDir
  Path dir;

  /**
   * Each module gets group "ibso" and its build tags as a mutable list.
   */
  private static PropertiesXML.Property property(String artifactId, String version, String... build) {
    PropertiesXML.Property property = new PropertiesXML.Property();
    property.setGroupId("ibso");
    property.setArtifactId(artifactId);
    property.setVersion(version);
    property.setBuild(new ArrayList<>(Arrays.asList(build)));
    return property;
  }

  /**
   * A malformed file makes the parser throw, and that exception fails the test.
   */
  private Document parse(String name) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve(name).toFile());
  }

  @Test
  void thePomOfEachTypeIsWellFormed() throws Exception {
    // The list holds one module per role: the parent pom, the application built for every tag,
    // platform2mca at 2.60.1, a metamodel built for wars, and a library tagged "export".
    List<PropertiesXML.Property> versions = Arrays.asList(property("platform-parent-pom-oracle", "PROD-SNAPSHOT"),
        property("business-application", "PROD-SNAPSHOT", "wars", "osgi", "proxy-job", "pltfm", "test"),
        property("platform2mca-version", "2.60.1"), property("metamodel-IBS", "PROD-SNAPSHOT", "wars"),
        property("exported-lib", "1.0", "export"));
    PomConfigurator.createWarPomXml(versions, dir.resolve("war.xml").toString(), "IBS", true);
    PomConfigurator.createProxyJobWarPomXml(versions, dir.resolve("proxy-job.xml").toString(), "IBS");
    PomConfigurator.createOSGIPomXml(versions, dir.resolve("osgi.xml").toString(), "IBS");
    PomConfigurator.createWarWithMetamodelPomXml(versions, dir.resolve("metamodel.xml").toString(), "IBS", false);
    PomConfigurator.createExportPomXml(versions, dir.resolve("export.xml").toString(), "IBS", false);
    PomConfigurator.create2MCAPomXml(versions, dir.resolve("pltfm.xml").toString(), "proxy");
    PomConfigurator.createTestPomXml(versions, dir.resolve("test.xml").toString(), "IBS");
    // These five pom types must all package a war and configure an archive element. The file name
    // is passed as the assertion message, so a failure names the pom.
    for (String name : new String[] { "war.xml", "proxy-job.xml", "osgi.xml", "metamodel.xml", "export.xml" }) {
      Document pom = parse(name);
      assertEquals("war", pom.getElementsByTagName("packaging").item(0).getTextContent(), name);
      assertTrue(pom.getElementsByTagName("archive").getLength() > 0, name);
    }
    // Checks the second artifactId in document order, since item(0) is a different element of the
    // pom.
    assertEquals("proxy-job", parse("proxy-job.xml").getElementsByTagName("artifactId").item(1).getTextContent());
    // The platform2mca version 2.60.1 from the list must appear as the second version element of
    // pltfm.xml.
    assertEquals("2.60.1", parse("pltfm.xml").getElementsByTagName("version").item(1).getTextContent());
    assertEquals("junit-tests", parse("test.xml").getElementsByTagName("artifactId").item(1).getTextContent());
    // The metamodel pom copies its artifact under the fixed file name metamodel.gz.
    assertTrue(parse("metamodel.xml").getElementsByTagName("destFileName").item(0).getTextContent().equals("metamodel.gz"));
    String export = new String(Files.readAllBytes(dir.resolve("export.xml")), StandardCharsets.UTF_8);
    // The export pom names the exported-lib module explicitly and uses no "*" wildcard artifactId.
    assertTrue(export.contains("<artifactId>exported-lib</artifactId>") && !export.contains("<artifactId>*</artifactId>"), export);
  }
}
