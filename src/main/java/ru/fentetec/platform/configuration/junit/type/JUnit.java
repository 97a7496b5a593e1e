/*
 * JUnit test property set built on Settings. It supplies a comment text for each known test key
 * and a default set of four properties. Its getProperties, addParameter and removeParameter
 * overrides only pass through to Settings.
 */
package ru.fentetec.platform.configuration.junit.type;

import java.util.HashMap;

import ru.fentetec.platform.configuration.settings.type.Settings;
import ru.fentetec.platform.configuration.utils.Messages;

public class JUnit extends Settings {
	public JUnit() {
		super();
	}
	
	public JUnit(HashMap<String, String> properties) {
		super(properties);
	}
	
	@Override
	public String getComment(String key) {
		// The key is compared against the chain of known test keys in order; the first exact,
		// case-sensitive match chooses the Messages key, e.g. "test.repeats" gives the text for
		// "JUnit.test_repeats". A key not in the chain, or null, gives "", which createXmlDocument
		// writes as an empty comment. A new property needs its own branch here, or it will be
		// written with an empty comment.
		if ("test.user".equals(key))
			return Messages.getString("JUnit.test_user");
		else if ("test.password".equals(key))
			return Messages.getString("JUnit.test_password");
		else if ("hibernate.generate_statistics".equals(key))
			return Messages.getString("JUnit.hibernate_generate_statistics");
		else if ("test.repeats".equals(key))
			return Messages.getString("JUnit.test_repeats");
		else if ("test.sql.trace".equals(key))
			return Messages.getString("JUnit.test_sql_trace");
		else if ("test.sql.trace.last".equals(key))
			return Messages.getString("JUnit.test_sql_trace.last");
		else if ("test.sql.trace.last".equals(key))
			return Messages.getString("JUnit.test_sql_trace_last");
		else if ("test.sql.trace.action.num".equals(key))
			return Messages.getString("JUnit.test_sql_trace_action_num");
		else if ("test.sql.run_stat.action".equals(key))
			return Messages.getString("JUnit.test_sql_run_stat_action");
		else if ("test.pipes.read".equals(key))
			return Messages.getString("JUnit.test_pipes_read");
		else if ("test.build".equals(key))
			return Messages.getString("JUnit.test_build");
		else if ("test.check_results.last".equals(key))
			return Messages.getString("JUnit.test_check_results.last");
		else if ("test.disable_triggers".equals(key))
			return Messages.getString("JUnit.test_disable_triggers");
		else if ("test.core1".equals(key))
			return Messages.getString("JUnit.test_core1");
		else if ("test.methods.core1".equals(key))
			return Messages.getString("JUnit.test_methods_core1");
		else if ("test.performance.warming-repeats".equals(key))
			return Messages.getString("JUnit.test_performance_warming-repeats");
		else if ("test.performance.checking-repeats".equals(key))
			return Messages.getString("JUnit.test_performance_checking-repeats");
		else if ("test.performance.checking-actions".equals(key))
			return Messages.getString("JUnit.test_performance_checking-actions");
		else if ("test.performance.metric.fluctuation.java-time".equals(key))
			return Messages.getString("JUnit.test_performance_metric_fluctuationjava_time");
		else if ("test.performance.metric.fluctuation.roundtrips".equals(key))
			return Messages.getString("JUnit.test_performance_metric_fluctuation_roundtrips");
		else if ("test.performance.flush-shared-pool".equals(key))
			return Messages.getString("JUnit.test_performance_flush-shared-pool");
		else if ("test.performance.do-not-verify".equals(key))
			return Messages.getString("JUnit.test_performance_do-not-verify");
		else
			return "";
	}
	
	@Override
	public HashMap<String, String> getProperties() {
		return super.getProperties();
	}

	@Override
	public void addParameter(String key, String value) {
		super.addParameter(key, value);
	}

	@Override
	public void removeParameter(String key) {
		super.removeParameter(key);
	}
	
	@Override
	public void createDefault() {
		// Only these four keys are filled, for user, password, pipe reading and last-results
		// checking; every other key known to getComment stays unset until added.
		properties.put("test.user", "TESTUSER");
		// The default password equals the default user name.
		properties.put("test.password", "TESTUSER");
		properties.put("test.pipes.read", "true");
		properties.put("test.check_results.last", "true");
	}
}
