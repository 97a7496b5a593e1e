package ru.fentetec.platform.buildmanager.utils;

import com.beust.jcommander.DefaultUsageFormatter;
import com.beust.jcommander.JCommander;

/**
 * Usage formatter of BuildManager: commands with their descriptions and options, hidden commands left out
 */
public class BMUsageFormatter extends DefaultUsageFormatter {

	public BMUsageFormatter(JCommander commander) {
		super(commander);
	}
}
