/*
 * Runs the builder with help, with a missing option and with an unknown option, and checks the
 * exit code and the printed text.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest {

  @TempDir
  Path dir;

  @Test
  void helpListsTheVisibleCommandsWithTheirOptions() throws Exception {
    // Both spellings of help must behave the same.
    for (String help : new String[] { "-help", "-h" }) {
      BuilderProcess run = BuilderProcess.run(dir, help);
      assertEquals(0, run.code, run.output);
      for (String command : new String[] { "-all", "-app", "-eclipse", "-export", "-import", "-interface", "-metamodel",
          "-model", "-optimize", "-recompile", "-war" }) {
        // Each visible command must be printed indented by four spaces and followed by a space, so
        // a name that only appears inside other text does not match.
        assertTrue(run.output.contains("    " + command + " "), command + " in\n" + run.output);
      }
      assertTrue(run.output.contains("-help(-h,-?)"), run.output);
      assertTrue(run.output.contains("-skip_movement_linux") && run.output.contains("-no_constraints"), run.output);
      // The -bundle and -test commands must not be listed in help.
      assertFalse(run.output.contains("-bundle") || run.output.contains("    -test "), run.output);
    }
  }

  @Test
  void aMissingSchemaStopsTheCommand() throws Exception {
    // Without -schema the run must end with a non-zero code and print the message about the unset
    // parameter.
    BuilderProcess run = BuilderProcess.run(dir, "-model", "-version", "PROD.xml");
    assertNotEquals(0, run.code);
    assertTrue(run.output.contains("Не задан параметр -schema"), run.output);
  }

  @Test
  void anUnknownOptionIsAParametersError() throws Exception {
    // The option -nothing is unknown, so the run must fail with the parameters error message.
    BuilderProcess run = BuilderProcess.run(dir, "-model", "-schema", "IBS", "-nothing");
    assertNotEquals(0, run.code);
    assertTrue(run.output.contains("Ошибка в параметрах"), run.output);
  }
}
