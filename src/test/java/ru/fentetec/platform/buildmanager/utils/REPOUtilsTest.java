/*
 * Runs REPOUtils searches and downloads against an HTTP repository server expected on port 18081
 * of this machine, checking results against files stored through BuilderProcess.
 */
package ru.fentetec.platform.buildmanager.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.BuilderProcess;

/** REPOUtils against the repository stand-in of stubs/start.sh, as Artifactory and as Nexus */
class REPOUtilsTest {

  private static final String SERVER = "http://127.0.0.1:18081/repository";

  private final REPOUtils repository = new REPOUtils(SERVER, "user", "password");

  @Test
  void artifactorySearchFindsTheJarAndDownloadWritesIt(@TempDir Path dir) throws Exception {
    List<String> paths = repository.searchFileInArtifactory("ddl2hbm-1.0.0.jar");
    assertEquals(List.of("ibso/ddl2hbm/1.0.0/ddl2hbm-1.0.0.jar"), paths);
    Path dest = dir.resolve("ddl2hbm.jar");
    repository.downloadFileInArtifactory("ibso", paths.get(0), dest.toString());
    // The downloaded bytes must equal the stored file's bytes as BuilderProcess.fetch returns them
    // for the same path.
    assertArrayEquals(BuilderProcess.fetch(paths.get(0)), Files.readAllBytes(dest));
  }

  @Test
  void nexusSearchGathersEveryPage() throws Exception {
    // Stores 23 versions of one artifact; the search must return every one, including version 23,
    // although the queried name carries PROD-SNAPSHOT instead of any stored version.
    for (int version = 1; version <= 23; version++) {
      BuilderProcess.put("test/paged-lib/" + version + "/paged-lib-" + version + ".jar", new byte[] { (byte) version });
    }
    List<String> paths = repository.searchFileInNexus("paged-lib-PROD-SNAPSHOT.jar");
    assertEquals(23, paths.size(), paths.toString());
    assertTrue(paths.contains("test/paged-lib/23/paged-lib-23.jar"), paths.toString());
  }

  @Test
  void nexusSearchTakesTheNameOfAFileWithoutVersion() {
    // A name with no version part still finds the versioned jar.
    assertTrue(repository.searchFileInNexus("ddl2hbm.jar").contains("ibso/ddl2hbm/1.0.0/ddl2hbm-1.0.0.jar"));
  }

  @Test
  void nexusDownloadIsNotSupported() {
    RuntimeException error = assertThrows(RuntimeException.class, () -> repository.downloadFileFromNexus("ibso", "a", "b"));
    // The exact message text is asserted, so rewording it breaks this test.
    assertEquals("Выкачивание из Nexus не поддерживается.", error.getMessage());
  }
}
