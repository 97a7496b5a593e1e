/*
 * Runs each builder command in a child process and inspects the files it writes and what it
 * deploys to the local repository. The tests run in the order set by @Order. Each test gets a new
 * temporary folder, so the only state passed between them is the repository. For example, the
 * optimize test expects the model services deployed by the model test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs, each run as a user runs it: the program in a child process, in a work folder, against the stand-ins.
 * Later jobs take what the earlier ones deployed, as the platform's build does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {

  /**
   * The versions file name that most jobs pass to -version.
   */
  private static final String PROD = "PROD.xml";

  /**
   * The file name of the services entry that the model jar must carry.
   */
  private static final String NESTED_TABLES = "ru.fentetec.platform.business.hibernate.type.NestedTableDescriptor";

  /**
   * Since this is an instance field under the default lifecycle, each test method gets its own
   * empty folder.
   */
  @TempDir
  Path tmp;

  /**
   * Fails the test on a non-zero exit code, with the child's output as the message.
   */
  private BuilderProcess run(Path dir, String... args) throws Exception {
    BuilderProcess run = BuilderProcess.run(dir, args);
    assertEquals(0, run.code, run.output);
    return run;
  }

  private static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  /**
   * Maps each entry name to its content decoded as UTF-8. A repeated name keeps the last content.
   */
  private static Map<String, String> entries(byte[] zip) throws IOException {
    Map<String, String> entries = new HashMap<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
        entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return entries;
  }

  @Test
  @Order(1)
  void eclipseWritesTheSettingsAndLeavesThemOnASecondRun() throws Exception {
    Path work = BuilderProcess.workFolder(tmp);
    run(work, "-eclipse", "-schema", "IBS", "-version", PROD);
    Path settings = work.resolve("Settings");
    for (String file : new String[] { "cda-settings.xml", "jaas-settings.xml", "junit-settings.xml", "jetty.xml",
        "log4j.properties" }) {
      assertTrue(Files.exists(settings.resolve(file)), file);
    }
    String url = "jdbc:oracle:thin:@127.0.0.1:1521:IBS";
    assertTrue(read(settings.resolve("pool-settings.xml")).contains("<entry key=\"maxPoolSize\">10</entry>"));
    assertTrue(read(settings.resolve("pool-settings.xml")).contains(url));
    assertTrue(read(settings.resolve("jaas-settings.xml")).contains(url));
    assertTrue(read(settings.resolve("settings.xml")).contains("<entry key=\"schema.name\">IBS</entry>"));
    assertTrue(read(settings.resolve("web.xml")).contains("version=\"3.0\""), "web.xml of platform2mca-version 2.60.1");
    assertTrue(read(settings.resolve("config_orm.xml")).contains("<server>127.0.0.1</server>"));
    // The repository URL without its trailing slash.
    assertTrue(read(settings.resolve("pom.xml")).contains(BuilderProcess.REPOSITORY.replaceAll("/$", "")));
    assertTrue(Files.isDirectory(work.resolve("lib/CFT")) && Files.isDirectory(work.resolve("Lib_Sources")));
    assertTrue(read(work.resolve("build.properties")).contains("business-application-version=PROD-SNAPSHOT"));

    // Overwrites one generated file to show that a second run leaves existing settings in place.
    Files.write(settings.resolve("settings.xml"), "edited".getBytes(StandardCharsets.UTF_8));
    run(work, "-eclipse", "-schema", "IBS", "-version", PROD);
    assertEquals("edited", read(settings.resolve("settings.xml")));
  }

  @Test
  @Order(2)
  void testCommandWritesThePomAndTheBuildCode() throws Exception {
    // The settings sit in tmp, two levels above the folder where the command runs.
    BuilderProcess.workFolder(tmp);
    Path work = Files.createDirectories(tmp.resolve("tests/run"));
    run(work, "-test", "-schema", "IBS", "-version", PROD, "-sql", "nightly");
    // The build code is eight digits, an underscore, six digits, an underscore and the -sql value,
    // for example 12345678_123456_nightly.
    assertTrue(read(work.resolve("junit-settings.xml")).matches("(?s).*key=\"test.build\">\\d{8}_\\d{6}_nightly<.*"));
    String pom = read(work.resolve("pom.xml"));
    assertTrue(pom.contains("<artifactId>platform-parent-pom-oracle</artifactId>"), pom);
    assertTrue(pom.contains(BuilderProcess.REPOSITORY.replaceAll("/$", "")), pom);

    // This folder is three levels below tmp. The command must report that it could not open the
    // settings and must write no pom, so settings three levels up are not found.
    Path alone = Files.createDirectories(tmp.resolve("other/a/b"));
    BuilderProcess without = run(alone, "-test", "-schema", "IBS", "-version", PROD, "-sql", "nightly");
    assertTrue(without.output.contains("Не удалось открыть"), without.output);
    assertFalse(Files.exists(alone.resolve("pom.xml")));
  }

  @Test
  @Order(3)
  void modelIsBuiltAndDeployed() throws Exception {
    Path work = BuilderProcess.workFolder(tmp);
    // A services file in the model sources, which must end up in the deployed jar.
    Path services = work.resolve("BusinessModel/src/main/resources/META-INF/services/" + NESTED_TABLES);
    Files.createDirectories(services.getParent());
    Files.write(services, "ru.fentetec.platform.business.model.ModelTable\n".getBytes(StandardCharsets.UTF_8));
    BuilderProcess model = run(work, "-model", "-schema", "IBS", "-version", PROD);
    // The jar-repack step must run, but the constraints step is not expected for the PROD versions
    // file.
    assertTrue(model.output.contains("jar-repack stand-in"), model.output);
    assertFalse(model.output.contains("compiler-runner stand-in"), "constraints are built for DBI only");
    // The jar is read back from the repository, not from the work folder.
    Map<String, String> jar = entries(BuilderProcess.fetchSnapshot("business-model-IBS", "PROD-SNAPSHOT", "jar"));
    assertTrue(jar.containsKey("ru/fentetec/platform/business/model/Model.class"), jar.keySet().toString());
    assertTrue(jar.get("version.info").contains("app.buildTimestamp="));
    assertTrue(jar.get("META-INF/mappings.lst").contains("Model.hbm.xml"));
    assertTrue(jar.containsKey("settings.xml") && jar.containsKey("META-INF/services/" + NESTED_TABLES));
  }

  @Test
  @Order(4)
  void dbiModelBuildsConstraintsUnlessTheyAreSkipped() throws Exception {
    Path work = BuilderProcess.workFolder(tmp);
    // The DBI versions file deploys a DEV-SNAPSHOT. With -no_indexes the constraints are still
    // built, but no entry under the indexes package may appear.
    run(work, "-model", "-schema", "IBS", "-version", "DBI.xml", "-no_indexes");
    Map<String, String> jar = entries(BuilderProcess.fetchSnapshot("business-model-IBS", "DEV-SNAPSHOT", "jar"));
    assertTrue(jar.containsKey("ru/fentetec/platform/business/constraints/constraints.xml"), jar.keySet().toString());
    assertFalse(jar.keySet().stream().anyMatch(name -> name.startsWith("ru/fentetec/platform/business/indexes/")));
  }

  @Test
  @Order(5)
  void metamodelIsDeployedAsGz() throws Exception {
    Path work = BuilderProcess.workFolder(tmp);
    run(work, "-metamodel", "-schema", "IBS", "-version", "DBI.xml");
    // The default build is deployed as metamodel-IBS. With -local it is deployed as
    // metamodel-local LOCAL-SNAPSHOT, and the local flag in the content flips to true.
    assertTrue(gunzip(BuilderProcess.fetchSnapshot("metamodel-IBS", "DEV-SNAPSHOT", "gz")).contains("local=\"false\""));
    run(work, "-metamodel", "-schema", "IBS", "-version", "DBI.xml", "-local");
    assertTrue(gunzip(BuilderProcess.fetchSnapshot("metamodel-local", "LOCAL-SNAPSHOT", "gz")).contains("local=\"true\""));
  }

  /**
   * Decompresses the whole gzip stream as UTF-8 text.
   */
  private static String gunzip(byte[] gz) throws IOException {
    return new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  @Order(6)
  void recompileRunsDdl2hbmOnTheSchema() throws Exception {
    Path work = BuilderProcess.workFolder(tmp);
    BuilderProcess recompile = run(work, "-recompile", "-schema", "IBS", "-version", PROD);
    // The message shows the schema user, host, port and database that the recompile uses.
    assertTrue(recompile.output.contains("recompile operations of IBS@127.0.0.1:1521/IBS"), recompile.output);
  }

  @Test
  @Order(7)
  void applicationIsBuiltAndDeployed() throws Exception {
    Path work = BuilderProcess.workFolder(tmp);
    run(work, "-app", "-schema", "IBS", "-version", PROD);
    // The compile log is written to app_compile.txt in the work folder.
    assertTrue(read(work.resolve("app_compile.txt")).contains("BUILD SUCCESS"));
    Map<String, String> jar = entries(BuilderProcess.fetchSnapshot("business-application-IBS", "PROD-SNAPSHOT", "jar"));
    assertTrue(jar.containsKey("ru/fentetec/platform/business/impl/OperationsImpl.class"), jar.keySet().toString());
  }

  @Test
  @Order(8)
  void aFailedModelOrApplicationCompileEndsWithCode1() throws Exception {
    Path work = BuilderProcess.workFolder(tmp);
    // Each row holds the command, the prefix of its before-compile script, its source folder and
    // the word used in the error message.
    for (String[] job : new String[][] { { "-model", "orm", "BusinessModel", "бизнес-модели" },
        { "-app", "app", "BusinessApplication", "бизнес-приложения" } }) {
      // The hook writes an unclosed class into the sources, so the compile must fail.
      Files.write(work.resolve(job[1] + "_before_compile.sh"),
          ("echo 'class Broken {' > " + job[2] + "/src/main/java/Broken.java\n").getBytes(StandardCharsets.UTF_8));
      BuilderProcess failed = BuilderProcess.run(work, job[0], "-schema", "IBS", "-version", PROD);
      // The exit code must be exactly 1, with the build error message, and no deploy-file must run
      // afterwards.
      assertEquals(1, failed.code, failed.output);
      assertTrue(failed.output.contains("При сборке " + job[3] + " произошла ошибка"), failed.output);
      assertFalse(failed.output.contains("deploy-file"), failed.output);
    }
  }

  @Test
  @Order(9)
  void interfaceIsBuiltWithARenewedBundleVersion() throws Exception {
    Path work = BuilderProcess.workFolder(tmp);
    run(work, "-interface", "-schema", "IBS", "-version", PROD);
    byte[] jar = BuilderProcess.fetchSnapshot("business-application-api", "1.0-SNAPSHOT", "jar");
    try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
      // Bundle-Version must be 1.0 followed by a qualifier of at least nine digits.
      assertTrue(in.getManifest().getMainAttributes().getValue("Bundle-Version").matches("1\\.0\\.\\d{9,}"));
    }
    // The api jar carries the interface but not the implementation class.
    assertTrue(entries(jar).containsKey("ru/fentetec/platform/business/api/Operations.class"));
    assertFalse(entries(jar).containsKey("ru/fentetec/platform/business/impl/OperationsImpl.class"));
  }

  @Test
  @Order(10)
  void optimizeRebuildsTheModelAndUpdatesTheRepository() throws Exception {
    Path work = BuilderProcess.workFolder(tmp);
    // Lists the ACCOUNT type for the optimize step.
    Files.write(work.resolve("Classes.txt"), "ACCOUNT\n".getBytes(StandardCharsets.UTF_8));
    BuilderProcess optimize = run(work, "-optimize", "-schema", "IBS", "-version", PROD, "-update");
    // The error from the database changes query is printed, but the run still exits with 0 because
    // run() asserts that.
    assertTrue(optimize.output.contains("Ошибка запроса изменений к базе данных"), optimize.output);
    assertTrue(optimize.output.contains("Добавлено: ru/fentetec/platform/business/model/C_ACCOUNT.hbm.xml"));
    Map<String, String> jar = entries(BuilderProcess.fetchSnapshot("business-model-IBS", "PROD-SNAPSHOT", "jar"));
    String mappings = jar.get("META-INF/mappings.lst");
    // The new mapping is added next to the mappings deployed earlier.
    assertTrue(mappings.contains("C_ACCOUNT.hbm.xml") && mappings.contains("Model.hbm.xml"), mappings);
    // Relies on the services entry that the model test deployed before.
    assertTrue(jar.containsKey("META-INF/services/" + NESTED_TABLES), "the model's services are kept when the build has none");
    String metadata = new String(BuilderProcess.fetch("ibso/business-application-IBS/PROD-SNAPSHOT/maven-metadata.xml"),
        StandardCharsets.UTF_8);
    // The application sources are also deployed, as a sources classifier in the metadata.
    assertTrue(metadata.contains("<classifier>sources</classifier>"), metadata);
    assertTrue(optimize.output.contains("Изменены следующие ТБП:\nACCOUNT"), optimize.output);
  }

  @Test
  @Order(11)
  void allBuildsModelApplicationAndSettings() throws Exception {
    Path work = BuilderProcess.workFolder(tmp);
    run(work, "-all", "-schema", "IBS", "-version", PROD);
    assertTrue(Files.exists(work.resolve("BusinessModel/target/business-model-IBS-PROD-SNAPSHOT.jar")));
    assertTrue(Files.exists(work.resolve("BusinessApplication/target/business-application-IBS-PROD-SNAPSHOT.jar")));
    assertTrue(Files.exists(work.resolve("Settings/pool-settings.xml")));
    // No MetaModel folder is created for PROD.
    assertFalse(Files.exists(work.resolve("MetaModel")), "the metamodel is built for DBI only");
  }

  @Test
  @Order(12)
  void warIsBuiltFromTheDeployedJarsAndMovedToTheWarsFolder() throws Exception {
    Path work = BuilderProcess.workFolder(tmp);
    Path settings = work.resolve("GlobalSettings.xml");
    // The trailing separator makes the value a folder path.
    String wars = tmp.resolve("wars").toString() + File.separator;
    // Adds wars_folder to the settings by inserting it before the repoId element.
    Files.write(settings, read(settings).replace("<repoId>", "<wars_folder>" + wars + "</wars_folder><repoId>")
        .getBytes(StandardCharsets.UTF_8));
    run(work, "-war", "-schema", "IBS", "-version", PROD, "-deploy");
    // The war and its marker file are expected in exactly one subfolder of that folder.
    Path[] days = Files.list(tmp.resolve("wars")).toArray(Path[]::new);
    assertEquals(1, days.length);
    assertTrue(Files.exists(days[0].resolve("platform2mca-PROD-IBS.deploy")));
    Map<String, String> war = entries(Files.readAllBytes(days[0].resolve("platform2mca-PROD-IBS.war")));
    // version.info must hold version 2.60 with build number 1 and type PROD.
    assertTrue(war.get("version.info").contains("app.version=2.60\napp.buildNumber=1\n"), war.get("version.info"));
    assertTrue(war.get("version.info").contains("app.type=PROD"));
    assertTrue(war.get("WEB-INF/web.xml").contains("version=\"3.0\""));
    assertTrue(war.containsKey("META-INF/Licences/README.txt"));
    // The model and application jars deployed by the earlier tests are packed into WEB-INF/lib.
    assertTrue(war.keySet().stream().anyMatch(name -> name.startsWith("WEB-INF/lib/business-model-IBS-")), war.keySet().toString());
    assertTrue(war.keySet().stream().anyMatch(name -> name.startsWith("WEB-INF/lib/business-application-IBS-")));
  }

  @Test
  @Order(13)
  void aWorkFolderWithoutSettingsStopsTheCommand() throws Exception {
    // tmp is new for this test and holds no settings file. The war command must stop with code 1
    // before writing effective_pom.xml.
    BuilderProcess war = BuilderProcess.run(tmp, "-war", "-schema", "IBS", "-version", PROD);
    assertEquals(1, war.code, war.output);
    assertTrue(war.output.contains("Не удалось открыть"), war.output);
    assertFalse(Files.exists(tmp.resolve("effective_pom.xml")), "the war is not built");
    // The model command reports the missing GlobalSettings.xml by name and also exits with code 1.
    BuilderProcess model = BuilderProcess.run(tmp, "-model", "-schema", "IBS", "-version", PROD);
    assertEquals(1, model.code, model.output);
    assertTrue(model.output.contains("Не найден файл GlobalSettings.xml"), model.output);
  }

  @Test
  @Order(14)
  void exportBundleAndImport() throws Exception {
    Path work = BuilderProcess.workFolder(tmp);
    String version = "1." + System.currentTimeMillis(); // releases Maven has not cached yet
    byte[] exported = ("exported " + version).getBytes(StandardCharsets.UTF_8);
    // Uploads the release jar directly, so the export has something to download.
    BuilderProcess.put("ibso/exported-lib/" + version + "/exported-lib-" + version + ".jar", exported);
    // Modules tagged export are downloaded by -export and uploaded again by -import, while modules
    // tagged bundle go to -bundle.
    Files.write(work.resolve("versions.xml"), ("<properties>\n"
        + "<module groupId=\"ibso\" artifactId=\"exported-lib\" versionModule=\"" + version + "\" build=\"export\"/>\n"
        + "<module groupId=\"ibso\" artifactId=\"ddl2hbm\" versionModule=\"1.0.0\" build=\"bundle\"/>\n"
        + "<module groupId=\"ibso\" artifactId=\"business-model\" versionModule=\"PROD-SNAPSHOT\" build=\"export\"/>\n"
        + "<module groupId=\"ibso\" artifactId=\"jar-repack\" versionModule=\"1.0.0\" build=\"bundle\"/>\n"
        + "<module groupId=\"ibso\" artifactId=\"ibso-parent\" versionModule=\"1.0\" build=\"bundle\"/>\n"
        + "<module groupId=\"ibso\" artifactId=\"imported-lib\" versionModule=\"" + version + "\" build=\"export\"/>\n"
        + "</properties>\n").getBytes(StandardCharsets.UTF_8));
    run(work, "-export", "-schema", "IBS", "-version", "versions.xml");
    // The exported jar must match the uploaded bytes exactly. The snapshot module is exported
    // under its plain snapshot name, and bundle modules are skipped.
    assertArrayEquals(exported, Files.readAllBytes(work.resolve("export/exported-lib-" + version + ".jar")));
    assertTrue(Files.exists(work.resolve("export/business-model-PROD-SNAPSHOT.jar")));
    assertFalse(Files.exists(work.resolve("export/ddl2hbm-1.0.0.jar")));

    // The -dest value must appear as the outputDirectory in the pom fragment.
    run(work, "-bundle", "-schema", "IBS", "-version", "versions.xml", "-dest", "/opt/libs");
    String fragment = read(work.resolve("bundle/pom-fragment.xml"));
    assertTrue(Files.exists(work.resolve("bundle/jar-repack-1.0.0.jar")));
    assertTrue(fragment.contains("<destFileName>jar-repack-1.0.0.jar</destFileName>"), fragment);
    assertTrue(fragment.contains("<artifactId>ddl2hbm</artifactId>"), fragment);
    assertTrue(fragment.contains("<outputDirectory>/opt/libs</outputDirectory>"), fragment);
    // The fragment must not contain the parent module ibso-parent or the export-tagged
    // business-model.
    assertFalse(fragment.contains("ibso-parent") || fragment.contains("business-model"), fragment);

    byte[] lib = ("imported " + version).getBytes(StandardCharsets.UTF_8);
    // Puts a jar into the export folder for -import to upload, then reads it back from the
    // repository byte for byte.
    Files.write(work.resolve("export/imported-lib-" + version + ".jar"), lib);
    run(work, "-import", "-schema", "IBS", "-version", "versions.xml");
    assertArrayEquals(lib, BuilderProcess.fetch("ibso/imported-lib/" + version + "/imported-lib-" + version + ".jar"));
    // The business-model snapshot must still be in the repository after the import.
    assertNotNull(BuilderProcess.fetchSnapshot("business-model-IBS", "PROD-SNAPSHOT", "jar"));
  }
}
