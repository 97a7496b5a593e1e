/*
 * Holds the option groups that commands pull in through JCommander's @ParametersDelegate, so each
 * flag is declared once and shared between commands. JCommander fills the public fields while
 * parsing, and the schema and version groups carry the check that commands run before doing any
 * work.
 */
package ru.fentetec.platform.buildmanager.utils;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import ru.fentetec.platform.buildmanager.Messages;

/**
 * Parameter containers of BuildManager commands
 */
public class ParameterList {

	/**
	 * -pom may be absent (null); commands compare it with equals against platform-parent-pom-dbi
	 * and pass it to Script.extractPropsXml, whose result can replace it.
	 */
	public static class PomParameters {
		@Parameter(names = "-pom", description = "Родительский pom платформы (platform-parent-pom-oracle, platform-parent-pom-dbi).")
		public String pom;
	}

	public static class SchemaParameters {
		@Parameter(names = "-schema", description = "Имя схемы из GlobalSettings.xml.")
		public String schema;

		/**
		 * Null means -schema was not given and empty means it was given an empty value; both stop
		 * the command with a ParameterException whose text comes from Messages.
		 */
		public void validateCommonParameters() {
			if (schema == null || schema.isEmpty()) {
				throw new ParameterException(Messages.getString("ParameterList.SchemaNotDefined")); //$NON-NLS-1$
			}
		}
	}

	public static class VersionParameters {
		@Parameter(names = "-version", description = "Файл версий: PROD.xml, DEV.xml, DBI.xml, DBI_PROD.xml, 2.x, 3.x или свой файл.")
		public String propsXml;

		/**
		 * Same rule as the schema check: a missing or empty -version stops the command with a
		 * ParameterException.
		 */
		public void validateCommonParameters() {
			if (propsXml == null || propsXml.isEmpty()) {
				throw new ParameterException(Messages.getString("ParameterList.VersionNotDefined")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Each flag is false unless its option appears on the command line, since JCommander sets a
	 * boolean parameter without a value to true when the flag is present.
	 */
	public static class WarParameters {
		@Parameter(names = "-debug", description = "Сборка для отладки: библиотеки схемы в lib, rebel.xml.")
		public boolean debug;
		@Parameter(names = "-deploy", description = "Положить рядом с war файл-маркер .deploy.")
		public boolean deploy;
		@Parameter(names = "-exclude_libs", description = "Не включать в war драйверы Oracle.")
		public boolean exclude_libs;
		@Parameter(names = "-no_schema", description = "Сборка war без схемы (proxy).")
		public boolean no_schema;
		@Parameter(names = "-proxy_job", description = "Сборка proxy-job.war.")
		public boolean proxy_job;
		@Parameter(names = "-skip_adg", description = "Удалить сгенерированные ADG классы перед сборкой.")
		public boolean skip_adg;
		@Parameter(names = "-skip_movement_linux", description = "Не переносить war в wars_folder (Linux).")
		public boolean skip_movement_linux;
		@Parameter(names = "-metamodel", description = "Включить в war метамодель схемы.")
		public boolean metamodel;
	}

	/**
	 * AllCommand hands this group to Model; -osgi defaults to false.
	 */
	public static class MainfestParameters {
		@Parameter(names = "-osgi", description = "Сборка с OSGi манифестом.")
		public boolean osgiManifest;
	}

	public static class TestParameters {
		@Parameter(names = "-sql", description = "Имя запуска, записываемое в test.build.")
		public String sql;
	}

	public static class OptimizeParameters {
		@Parameter(names = "-update", description = "Обновить business-model и business-application в репозитории.")
		public boolean update;
	}

	public static class MetaModelParameters {
		@Parameter(names = "-local", description = "Сборка локальной метамодели (metamodel-local.gz).")
		public boolean local;
	}

	/**
	 * Both flags default to false, so neither is switched off unless given.
	 */
	public static class ModelParameters {
		@Parameter(names = "-no_constraints", description = "Не собирать ограничения бизнес-модели.")
		public boolean noConstraints;
		@Parameter(names = "-no_indexes", description = "Не собирать индексы бизнес-модели.")
		public boolean noIndexes;
	}

	/**
	 * destFolder stays null when -dest is absent; nothing here checks it.
	 */
	public static class ExportParameters {
		@Parameter(names = "-dest", description = "Каталог назначения (outputDirectory) для pom-fragment.xml.")
		public String destFolder;
	}
}
