/*
 * Checks PropertiesXML in two ways. The first reads an effective pom into a list of modules. The
 * second reads a versions file and writes build.properties, grouping modules by their groupId and
 * version kind.
 */
package ru.fentetec.platform.configuration.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesXMLTest {

  @TempDir
  Path dir;

  @Test
  void parsePomTakesDependenciesAndPropertiesAsIbsoModules() throws Exception {
    Path pom = dir.resolve("effective_pom.xml");
    // The pom has three properties and two dependencies. One dependency has a bracketed version,
    // and the other has no version at all.
    Files.write(pom, ("<project><properties><business-application>PROD-SNAPSHOT</business-application>"
        + "<business-model>PROD-SNAPSHOT</business-model><ddl2hbm>1.0</ddl2hbm></properties><dependencies>"
        + "<dependency><groupId>org</groupId><artifactId>lib</artifactId><version>[2.0]</version></dependency>"
        + "<dependency><groupId>org</groupId><artifactId>managed</artifactId></dependency>"
        + "</dependencies></project>").getBytes(StandardCharsets.UTF_8));
    List<PropertiesXML.Property> properties = new ArrayList<>(new PropertiesXML().parsePom(pom.toString()));
    // The expected list shows several rules. The range "[2.0]" becomes 2.0, and the unversioned
    // dependency is dropped. Properties turn into ibso modules whose build tags depend on the
    // name: business-application gets four tags, business-model three and ddl2hbm none.
    assertEquals("[org:lib:2.0 - [[]], ibso:business-application:PROD-SNAPSHOT - [[osgi, wars, proxy-job, pltfm]], "
        + "ibso:business-model:PROD-SNAPSHOT - [[osgi, wars, proxy-job]], ibso:ddl2hbm:1.0 - [[]]]", properties.toString());
  }

  @Test
  void buildPropertiesGroupsTheModulesOfAVersionsFile() throws Exception {
    // Copies the stubs settings into the process working directory, replacing any earlier copy,
    // before init runs. The file's repoUrl is checked at the end of the test.
    Files.copy(Paths.get(System.getProperty("basedir"), "stubs/GlobalSettings.xml"), Paths.get("GlobalSettings.xml"),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    Path versions = dir.resolve("versions.xml");
    Files.write(versions, ("<properties>"
        + "<module groupId=\"ibso\" artifactId=\"core\" versionModule=\"2.1\" build=\"wars\"/>"
        + "<module groupId=\"org.lib\" artifactId=\"lib\" versionModule=\"3.0\" build=\"wars\"/>"
        + "<module groupId=\"org.lib\" artifactId=\"module\" versionModule=\"PROD-SNAPSHOT\" build=\"wars\"/>"
        + "<module artifactId=\"plain\" versionModule=\"1.0\" build=\"wars\"/></properties>").getBytes(StandardCharsets.UTF_8));
    Path buildProperties = dir.resolve("build.properties");
    // The four modules cover four cases: an ibso release, a non-ibso release, a non-ibso snapshot
    // and a module with no groupId. All of them are returned.
    List<PropertiesXML.Property> list = new PropertiesXML().init(versions.toString(), buildProperties.toString(), "proxy", null);
    assertEquals(4, list.size());
    String text = new String(Files.readAllBytes(buildProperties), StandardCharsets.UTF_8);
    // The repository URL comes from the copied GlobalSettings.xml.
    assertTrue(text.contains("repoUrl=http://127.0.0.1:18081/repository/ibso\n"), text);
    // The tail of the file shows how modules are grouped. The org.lib snapshot goes under #Modules
    // and the ibso core release under the synchronization header. The module without a groupId
    // goes under #Other_no_groupId, and the org.lib release under #Libs.
    assertTrue(text.endsWith("#Modules\nmodule-version=PROD-SNAPSHOT\n\n#>>> build.properties synchronization >>>\n"
        + "core-version=2.1\n\n#Other_no_groupId\nplain-version=1.0\n\n#Libs\nlib-version=3.0\n"), text);
  }
}
