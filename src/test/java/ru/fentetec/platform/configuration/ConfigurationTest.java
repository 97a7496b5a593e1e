/*
 * Writes a small GlobalSettings.xml with two schemas into a JUnit temporary folder and checks the
 * map that Configuration.listParams builds for one schema. Each value in that map is prefixed with
 * its group name and a '#'.
 */
package ru.fentetec.platform.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

  @TempDir
  Path dir;

  /**
   * Writes a fresh settings file on each call. Schema IBS has server, port and database but no
   * url, and schema URL carries its own url.
   */
  private HashMap<String, String> params(String schema) throws Exception {
    Path settings = dir.resolve("GlobalSettings.xml");
    Files.write(settings, ("<GlobalSettings><schemas>"
        + "<schema name=\"IBS\"><server>db</server><port>1521</port><database>IBSO</database>"
        + "<pool-settings><maxPoolSize>10</maxPoolSize></pool-settings><settings><key>value</key></settings></schema>"
        + "<schema name=\"URL\"><server>db</server><url>jdbc:oracle:thin:@//db:1521/SRV</url></schema>"
        + "</schemas></GlobalSettings>").getBytes(StandardCharsets.UTF_8));
    return Configuration.listParams(settings.toString(), schema);
  }

  @Test
  void listParamsBuildsTheUrlAndKeepsTheGroupsOfTheSchema() throws Exception {
    HashMap<String, String> params = params("IBS");
    // The url is built from server db, port 1521 and database IBSO as "@db:1521:IBSO" under group
    // "all". Together with the size check, this shows that server, port and database are not kept
    // as entries of their own.
    assertEquals("all#jdbc:oracle:thin:@db:1521:IBSO", params.get("url"));
    assertEquals("pool-settings#10", params.get("maxPoolSize"));
    assertEquals("settings#value", params.get("key"));
    assertEquals(3, params.size());
  }

  @Test
  void listParamsTakesTheUrlOfTheSchemaWhenItHasOne() throws Exception {
    // A url given in the schema is passed through as it stands, here in the "//host:port/service"
    // form, and is not rebuilt from server and port.
    assertEquals("all#jdbc:oracle:thin:@//db:1521/SRV", params("URL").get("url"));
  }
}
