package ru.fentetec.platform.buildmanager.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names of BuildManager commands
 */
public class CommandList {

	/** help command: its name, then its aliases */
	public static final List<String> HELP = Collections.unmodifiableList(Arrays.asList("-help", "-h", "-?")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private CommandList() {
	}
}
