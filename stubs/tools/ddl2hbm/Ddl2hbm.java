// Stand-in for the platform's code generator ddl2hbm (ibso:ddl2hbm). With no database here it writes from the
// configuration it is given what BuildManager reads next:
//   <config> meta2class [Classes.txt]  business model sources, settings.xml and version.info under
//                                      <orm/common/outputdir>/src/main/java, META-INF/mappings.lst under its src/main/resources
//   <config> source2class              business application sources (api and impl) under <outputdir>/src/main/java
//   <config> AppCompileLogParser <log> the compile errors of a Maven log
//   <config> meta2metamodel [local]    metamodel.gz (metamodel-local.gz) in the work folder
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class Ddl2hbm {
  static final String MODEL_PACKAGE = "ru/fentetec/platform/business/model/";

  public static void main(String[] args) throws Exception {
    Document config = readConfig(args[0]);
    String outputDir = text(config, "outputdir");
    String mode = args.length > 1 ? args[1] : "";
    System.out.println("ddl2hbm stand-in: " + mode + " for " + text(config, "database") + ", output " + outputDir);
    File sources = new File(outputDir, "src/main/java");
    if ("meta2class".equals(mode)) {
      meta2class(sources, args.length > 2 ? new File(args[2]) : null);
    } else if ("source2class".equals(mode)) {
      write(new File(sources, "ru/fentetec/platform/business/api/Operations.java"),
          "package ru.fentetec.platform.business.api;\n\npublic interface Operations {\n  String schema();\n}\n");
      write(new File(sources, "ru/fentetec/platform/business/impl/OperationsImpl.java"),
          "package ru.fentetec.platform.business.impl;\n\npublic class OperationsImpl implements ru.fentetec.platform.business.api.Operations {\n"
              + "  public String schema() {\n    return \"" + text(config, "database") + "\";\n  }\n}\n");
    } else if ("AppCompileLogParser".equals(mode)) {
      int errors = 0;
      for (String line : Files.readAllLines(new File(args[2]).toPath())) {
        if (line.startsWith("[ERROR]")) {
          errors++;
          System.out.println(line);
        }
      }
      System.out.println("ddl2hbm stand-in: " + errors + " error line(s) in " + args[2]);
    } else if ("meta2metamodel".equals(mode)) {
      boolean local = args.length > 2 && "local".equals(args[2]);
      File metamodel = new File(local ? "metamodel-local.gz" : "metamodel.gz");
      try (Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(metamodel)), StandardCharsets.UTF_8)) {
        out.write("<metamodel schema=\"" + text(config, "database") + "\" local=\"" + local + "\" created=\"" + new Date() + "\"/>\n");
      }
    } else {
      System.out.println("ddl2hbm stand-in: unknown mode " + mode);
      System.exit(2);
    }
  }

  static void meta2class(File outputDir, File classesTxt) throws IOException {
    List<String> classes = new ArrayList<>();
    classes.add("Model");
    if (classesTxt != null && classesTxt.exists()) {
      for (String line : Files.readAllLines(classesTxt.toPath())) {
        if (!line.trim().isEmpty()) {
          classes.add("C_" + line.trim().replaceAll("\\W", "_"));
        }
      }
    }
    StringBuilder mappings = new StringBuilder();
    for (String name : classes) {
      write(new File(outputDir, MODEL_PACKAGE + name + ".java"), "package ru.fentetec.platform.business.model;\n\npublic class "
          + name + " {\n}\n");
      mappings.append(MODEL_PACKAGE).append(name).append(".hbm.xml\n");
    }
    write(new File(outputDir.getParentFile(), "resources/META-INF/mappings.lst"), mappings.toString());
    write(new File(outputDir, "settings.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties/>\n");
    write(new File(outputDir, "version.info"), "app.version=1.0\napp.buildTimestamp=" + new Date() + "\n");
  }

  static Document readConfig(String path) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
  }

  static String text(Document doc, String tag) {
    return doc.getElementsByTagName(tag).getLength() == 0 ? "" : doc.getElementsByTagName(tag).item(0).getTextContent().trim();
  }

  static void write(File file, String content) throws IOException {
    file.getAbsoluteFile().getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }
}
