/*
 * Tests Script's steps and CustomEntityResolver. Before each test the settings and
 * build.properties files are rewritten in the working folder, while templates go to a JUnit
 * temporary folder. Script is prepared by init with an argument array, one step runs, and the
 * written file is compared with all whitespace removed.
 */
package ru.fentetec.platform.buildmanager.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/** Script's rules; it reads GlobalSettings.xml and build.properties from the working folder */
class ScriptTest {

  @TempDir
  Path dir;

  private static void write(String path, String content) throws Exception {
    // A relative path resolves against the JVM working folder, so these files are shared by all
    // tests and overwritten before each one.
    Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(Path file) throws Exception {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  @BeforeEach
  void workFolder() throws Exception {
    // OTHER comes first, so lookups must match the schema by name; IBS's user attribute and
    // threadscount let the config test check attributes and the config_orm.xml exclusion.
    write("GlobalSettings.xml", "<GlobalSettings><schemas>"
        + "<schema name=\"OTHER\"><server>other</server></schema>"
        + "<schema name=\"IBS\"><server>db.local</server><port>1522</port><threadscount>8</threadscount>"
        + "<user attr=\"a\">IBS</user></schema></schemas></GlobalSettings>");
    write("build.properties", "business-application-version=2.1-SNAPSHOT\nbusiness-model-version=2.0-SNAPSHOT\n"
        + "ddl2hbm-version=1.5\nplatform-parent-pom-dbi-version=DEV-SNAPSHOT\n");
  }

  @Test
  void extractPropsXmlChoosesTheParentPomAndTheVersions() {
    // As asserted: PROD and DBI_PROD map to PROD-SNAPSHOT.xml, DEV and DBI to DEV-SNAPSHOT.xml,
    // numbered names stay; a DBI name or version 3.1 picks the dbi parent pom, 2.60 the oracle
    // one, and "my-pom" replaces the parent while "x" does not.
    assertArrayEquals(new String[] { "PROD-SNAPSHOT.xml", "platform-parent-pom-oracle" }, Script.extractPropsXml("PROD.xml", null));
    assertArrayEquals(new String[] { "PROD-SNAPSHOT.xml", "platform-parent-pom-dbi" }, Script.extractPropsXml("DBI_PROD.xml", null));
    assertArrayEquals(new String[] { "DEV-SNAPSHOT.xml", "platform-parent-pom-oracle" }, Script.extractPropsXml("DEV.xml", null));
    assertArrayEquals(new String[] { "DEV-SNAPSHOT.xml", "platform-parent-pom-dbi" }, Script.extractPropsXml("DBI.xml", "x"));
    assertArrayEquals(new String[] { "2.60.xml", "platform-parent-pom-oracle" }, Script.extractPropsXml("2.60.xml", null));
    assertArrayEquals(new String[] { "3.1.xml", "platform-parent-pom-dbi" }, Script.extractPropsXml("3.1.xml", null));
    assertArrayEquals(new String[] { "own.xml", "my-pom" }, Script.extractPropsXml("own.xml", "my-pom"));
  }

  @Test
  void pomVersionReplacerSetsTheBusinessVersionsAndTheParentPom() throws Exception {
    Path pom = dir.resolve("template.xml");
    Files.write(pom, ("<project><parent><artifactId>${platform-parent-type}</artifactId><version>X</version></parent>"
        + "<artifactId>business-model-${schema}</artifactId><version>X</version><dependencies>"
        + "<dependency><artifactId>ddl2hbm</artifactId><version>X</version></dependency>"
        + "<dependency><artifactId>business-application-api</artifactId><version>X</version></dependency>"
        + "</dependencies></project>").getBytes(StandardCharsets.UTF_8));
    Script script = new Script();
    // Arguments: schema, output folder, template, settings file and parent pom type.
    script.init(new String[] { "IBS", dir.toString(), pom.toString(), "GlobalSettings.xml", "platform-parent-pom-dbi" });
    script.pomVersionReplacer();
    // Stripping whitespace makes the check independent of the writer's formatting.
    String result = read(dir.resolve("pom.xml")).replaceAll("\\s", "");
    assertTrue(result.contains("<artifactId>platform-parent-pom-dbi</artifactId><version>DEV-SNAPSHOT</version>"), result);
    // business-model-IBS takes 2.1-SNAPSHOT, the business-application-version, not
    // business-model-version; business-application-api has no property and keeps X.
    assertTrue(result.contains("<artifactId>business-model-IBS</artifactId><version>2.1-SNAPSHOT</version>"), result);
    assertTrue(result.contains("<artifactId>ddl2hbm</artifactId><version>1.5</version>"), result);
    assertTrue(result.contains("<artifactId>business-application-api</artifactId><version>X</version>"), result);
  }

  @Test
  void pomVersionReplacerMode3SetsTheSchemaAndVersionProperties() throws Exception {
    Path pom = dir.resolve("template.xml");
    Files.write(pom, ("<project><properties><schema_name>${schema}</schema_name><version_business_application/>"
        + "<version_business_model/></properties><artifactId>business-model-${schema_name}</artifactId>"
        + "<version>${version_business_model}</version></project>").getBytes(StandardCharsets.UTF_8));
    Script script = new Script();
    script.init(new String[] { "IBS", dir.toString(), pom.toString(), "GlobalSettings.xml" });
    // Mode 3 fills the properties from the schema and build.properties but leaves placeholders
    // that refer to them as written.
    script.pomVersionReplacer(3);
    String result = read(dir.resolve("pom.xml")).replaceAll("\\s", "");
    assertTrue(result.contains("<schema_name>IBS</schema_name><version_business_application>2.1-SNAPSHOT"
        + "</version_business_application><version_business_model>2.0-SNAPSHOT</version_business_model>"), result);
    assertTrue(result.contains("<artifactId>business-model-${schema_name}</artifactId><version>${version_business_model}"), result);
  }

  @Test
  void configReplacerCopiesTheSchemaTagsButNotThreadsCountIntoConfigOrm() throws Exception {
    // Empty server, port and user are to be filled from IBS; threadscount is 4 here and 8 in the
    // schema.
    String config = "<config><server/><port/><user/><threadscount>4</threadscount></config>";
    for (String name : new String[] { "config_orm.xml", "config_app.xml" }) {
      write(name, config);
      Script script = new Script();
      script.init(new String[] { "IBS", dir.toString(), "GlobalSettings.xml", name });
      script.configReplacer();
      String result = read(Paths.get(name)).replaceAll("\\s", "");
      // Whitespace removal also joins the attribute to its tag name, hence userattr; the attribute
      // must survive the copy.
      assertTrue(result.contains("<server>db.local</server><port>1522</port><userattr=\"a\">IBS</user>"), result);
      // threadscount stays 4 only in config_orm.xml; in config_app.xml the schema's 8 replaces it.
      assertTrue(result.contains("<threadscount>" + ("config_orm.xml".equals(name) ? "4" : "8") + "</threadscount>"), result);
      assertEquals("db.local", script.getSchemaParameters().get("server"));
    }
  }

  @Test
  void entityResolverAnswersFromTheJarNeverFromTheNetwork() throws Exception {
    // The known Hibernate mapping system id must yield a byte stream whose text mentions
    // hibernate-mapping.
    InputSource dtd = new CustomEntityResolver().resolveEntity(null, "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd");
    assertTrue(new String(dtd.getByteStream().readAllBytes(), StandardCharsets.UTF_8).contains("hibernate-mapping"));
    InputSource unknown = new CustomEntityResolver().resolveEntity(null, "http://example.invalid/unknown.dtd");
    // An unknown system id yields an empty character stream, so a parser sees an empty DTD instead
    // of an error.
    assertEquals(-1, unknown.getCharacterStream().read());
  }
}
