/*
 * Covers four helpers in Utils: reading a build time from version.info, extracting and adding zip
 * entries, running a command with a shared error flag, and filtering modules of a versions file by
 * build tag, group and schema. Each test builds its inputs in a temporary folder.
 */
package ru.fentetec.platform.configuration.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

  @TempDir
  Path dir;

  /**
   * Writes the content as UTF-8 into the temporary folder and returns the path.
   */
  private Path write(String name, String content) throws Exception {
    Path file = dir.resolve(name);
    Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test
  void dateVersionIsTheBuildTimestampOfVersionInfo() throws Exception {
    // A fixed instant keeps the expected string stable from run to run.
    Date built = new Date(1_700_000_000_000L);
    // The timestamp is stored in the Date.toString form, so getDateVersion must parse that form
    // back.
    Path info = write("version.info", "app.version=1.0\napp.buildTimestamp=" + built + "\n");
    // The result is re-rendered as "dd.MM.yy HH:mm:ss" in the default time zone, the same zone
    // that Date.toString used.
    assertEquals(new java.text.SimpleDateFormat("dd.MM.yy HH:mm:ss").format(built), Utils.getDateVersion(info.toString()));
    // A file with no app.buildTimestamp line, or a missing file, both give null rather than an
    // exception.
    assertNull(Utils.getDateVersion(write("empty.info", "app.version=1.0\n").toString()));
    assertNull(Utils.getDateVersion(dir.resolve("missing.info").toString()));
  }

  @Test
  void unZipFileExtractsOneEntryBesideTheJarAndZipFilesAddsAtTheRoot() throws Exception {
    // The jar sits in a lib subfolder, so an entry extracted beside it lands under lib/.
    File jar = dir.resolve("lib/model.jar").toFile();
    jar.getParentFile().mkdirs();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new ZipEntry("META-INF/mappings.lst"));
      out.write("a.hbm.xml\n".getBytes(StandardCharsets.UTF_8));
      out.putNextEntry(new ZipEntry("rebel.xml"));
      out.write("old".getBytes(StandardCharsets.UTF_8));
    }
    // Only the named entry is written, keeping its path under lib. An entry name that is not in
    // the jar creates no folders at all.
    Utils.unZipFile(jar.getPath(), "META-INF/mappings.lst");
    Utils.unZipFile(jar.getPath(), "META-INF/services/missing");
    assertEquals("a.hbm.xml\n", new String(Files.readAllBytes(dir.resolve("lib/META-INF/mappings.lst")), StandardCharsets.UTF_8));
    assertFalse(Files.exists(dir.resolve("lib/META-INF/services")));

    // zipFiles puts the files at the root of the jar. It replaces rebel.xml with the new content,
    // adds rebel-remote.xml and keeps the earlier entries.
    Utils.zipFiles(jar, new File[] { write("rebel.xml", "new").toFile(), write("rebel-remote.xml", "remote").toFile() });
    try (ZipFile zip = new ZipFile(jar)) {
      assertEquals("new", new String(zip.getInputStream(zip.getEntry("rebel.xml")).readAllBytes(), StandardCharsets.UTF_8));
      assertTrue(zip.getEntry("rebel-remote.xml") != null && zip.getEntry("META-INF/mappings.lst") != null);
    }
  }

  @Test
  void aProgramEndingWithAnErrorCodeSetsError() {
    // Utils.error is static and shared, so it is cleared before the first run.
    Utils.error = false;
    Utils.execProgram("exit 0", dir.toString());
    assertFalse(Utils.error);
    // A non-zero exit status sets the flag.
    Utils.execProgram("exit 3", dir.toString());
    assertTrue(Utils.error);
    Utils.execProgram("exit 0", dir.toString());
    // A later successful command does not clear the flag, so only the caller resets it.
    assertTrue(Utils.error, "an error stays until the command ends");
    // Clears the flag again so that it does not carry into other tests.
    Utils.error = false;
  }

  @Test
  void parseLibsTakesTheModulesOfTheBuildTagAndGroup() throws Exception {
    // There are five modules. Business-model has two tags separated by "; ", tools is tagged
    // export only, lib is in another group and unversioned has no version.
    Path versions = write("versions.xml", "<properties>"
        + "<module groupId=\"ibso\" artifactId=\"business-model\" versionModule=\"1\" build=\"wars; osgi\"/>"
        + "<module groupId=\"ibso\" artifactId=\"core\" versionModule=\"2\" build=\"wars\"/>"
        + "<module groupId=\"ibso\" artifactId=\"tools\" versionModule=\"3\" build=\"export\"/>"
        + "<module groupId=\"other\" artifactId=\"lib\" versionModule=\"4\" build=\"wars\"/>"
        + "<module groupId=\"ibso\" artifactId=\"unversioned\" build=\"wars\"/></properties>");
    // For schema IBS, business-model and core match the "wars" tag and the ibso group. Tools, lib
    // and the module without a version are left out.
    assertEquals(List.of("business-model", "core"), artifactIds(Utils.parseLibs(versions.toFile(), "wars", "ibso", "IBS")));
    // For schema "proxy", business-model is dropped and only core remains.
    assertEquals(List.of("core"), artifactIds(Utils.parseLibs(versions.toFile(), "wars", "ibso", "proxy")));
    // A versions file that does not exist gives an empty list.
    assertTrue(Utils.parseLibs(dir.resolve("missing.xml").toFile(), "wars", "ibso", "IBS").isEmpty());
  }

  private static List<String> artifactIds(List<PropertiesXML.Property> properties) {
    List<String> ids = new ArrayList<>();
    properties.forEach(property -> ids.add(property.getArtifactId()));
    return ids;
  }
}
