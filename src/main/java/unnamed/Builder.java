/*
 * Registers one command object per option name with JCommander and parses the arguments into the
 * matching object's annotated fields. It then either prints help or runs the chosen BMCommand, and
 * finally exits with status 0.
 */
package unnamed;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.BMUsageFormatter;
import ru.fentetec.platform.buildmanager.utils.CommandList;

/**
 * Entry point of BuildManager: parses the command line and runs the chosen command.
 *
 */
public class Builder {

  private static Logger logger = LogManager.getLogger(Builder.class);

  /** Current version of BuildManager */
  final static String VERSION = "4.4.7";

  /**
   * Start BuildManager
   *
   * @param args command line arguments
   */
  public static void main(String[] args) {
    logger.info("==  BuildManager  ==");
    logger.info("== Version: " + VERSION + " ==");
    JCommander jc = new JCommander();
    jc.setProgramName("buildmanager.jar");
    jc.setUsageFormatter(new BMUsageFormatter(jc));
    jc.addCommand("-all", new AllCommand());
    jc.addCommand("-app", new Application());
    jc.addCommand("-bundle", new Bundle());
    jc.addCommand("-eclipse", new Eclipse());
    jc.addCommand("-export", new Export());
    // Help is registered under the first name in CommandList.HELP, with the next two as aliases;
    // the help check below tests the parsed name against the same list.
    jc.addCommand(CommandList.HELP.get(0), new HelpCommand(), CommandList.HELP.get(1), CommandList.HELP.get(2));
    jc.addCommand("-import", new Import());
    jc.addCommand("-interface", new Interface());
    jc.addCommand("-metamodel", new MetaModel());
    jc.addCommand("-model", new Model());
    jc.addCommand("-optimize", new OptimizeCommand());
    jc.addCommand("-recompile", new Recompile());
    jc.addCommand("-test", new Tests());
    jc.addCommand("-war", new War());
    try {
      jc.parse(args);
    } catch (ParameterException e) {
      logger.error(Messages.getString("Builder.ParametersError") + e.getLocalizedMessage()); //$NON-NLS-1$
      throw new RuntimeException(Messages.getString("Builder.ParametersError") + e.getLocalizedMessage()); //$NON-NLS-1$
    }
    if (jc.getParsedCommand() == null) {
      logger.error(Messages.getString("Builder.RequiredParameterNotDefined") + CommandList.HELP); //$NON-NLS-1$
      System.exit(1);
    }
    // getObjects().get(0) is the instance passed to addCommand, now filled with parsed values. Any
    // command other than help must implement BMCommand, or the cast throws ClassCastException.
    Object command = jc.getCommands().get(jc.getParsedCommand()).getObjects().get(0);
    if (CommandList.HELP.contains(jc.getParsedCommand())) {
      ((HelpCommand) command).printHelp(jc);
    } else {
      ((BMCommand) command).run();
    }
    // Forces the JVM to end with status 0 once run returns, even if non-daemon threads are still
    // alive.
    System.exit(0);
  }

}
