/*
 * Prints JCommander's usage text for the parser it is given.
 */
package unnamed;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameters;

/**
 * Prints the usage of BuildManager
 */
@Parameters(commandDescription = "Вывод списка команд и их параметров.")
public class HelpCommand {

  public void printHelp(JCommander jc) {
    jc.usage();
  }
}
