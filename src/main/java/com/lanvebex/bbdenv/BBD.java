/*
 * Loads the bbdenv properties file into an Env, or builds an Env in code from explicit values, and
 * serves its properties by type. Each getter looks a key up by the enum constant's name and falls
 * back to that constant's default. It throws BBDEnvException when neither exists, and values are
 * trimmed before they are parsed. FCSSideConf copies every key starting with fcs. into a parameter
 * map.
 */
package com.lanvebex.bbdenv;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * The bbdenv: a properties file whose keys are the names of {@link Env.Props}, for example
 * USER=..., STATUSLIST_PATH=/opt/data/statuslist. Keys starting with "fcs." are handed to the FCS side.
 */
public class BBD {

	public static Env load(final String path) throws BBDEnvUtils.BBDEnvException {
		final Properties props = new Properties();
		// try-with-resources closes the stream, and any read failure, a missing file included,
		// becomes a BBDEnvException naming the path. Properties.load reads the stream as ISO
		// 8859-1.
		try (FileInputStream fis = new FileInputStream(path)) {
			props.load(fis);
		} catch (IOException e) {
			throw new BBDEnvUtils.BBDEnvException("Cannot read bbdenv file " + path + " : " + e);
		}
		return new Env(props);
	}

	public static class Env {

		public enum Props {
			/**
			 * A null default makes the property required, so getStrProp throws when its key is
			 * absent.
			 */
			USER(null), PASSWORD(null), STATUSLIST_PATH(null), TASKLIST_PATH(null), IS_MESSAGING(null),
			MAX_THREADS_IN_EACH_POOL("10"), MAX_THREADS_REMOTE_EXEC_SAME_LOCATION("2"), FCS_LOGS_PATH(null);

			public final String defaultValue;

			Props(String defaultValue) {
				this.defaultValue = defaultValue;
			}
		}

		private final Properties props;

		private Env(Properties props) {
			this.props = props;
		}

		public Env(boolean isMessaging, String statusListPath, String taskListPath, String user, String password, Optional<String> fcsLogsPath) {
			// The in-code Env sets only these keys. Thread counts fall back to their defaults, and
			// FCSSideConf copies nothing.
			this(new Properties());
			props.setProperty(Props.IS_MESSAGING.name(), Boolean.toString(isMessaging));
			// Properties rejects null values, so each of these strings must be non-null.
			props.setProperty(Props.STATUSLIST_PATH.name(), statusListPath);
			props.setProperty(Props.TASKLIST_PATH.name(), taskListPath);
			props.setProperty(Props.USER.name(), user);
			props.setProperty(Props.PASSWORD.name(), password);
			fcsLogsPath.ifPresent(p -> props.setProperty(Props.FCS_LOGS_PATH.name(), p));
		}

		public String getStrProp(Props p) throws BBDEnvUtils.BBDEnvException {
			final String value = props.getProperty(p.name(), p.defaultValue);
			if (value == null)
				throw new BBDEnvUtils.BBDEnvException("Property " + p + " is missing from the bbdenv.");
			return value.trim();
		}

		public boolean getBoolProp(Props p) throws BBDEnvUtils.BBDEnvException {
			// Any text other than true, in any case, reads as false.
			return Boolean.parseBoolean(getStrProp(p));
		}

		public int getIntProp(Props p) throws BBDEnvUtils.BBDEnvException {
			try {
				// The text is trimmed before parsing, so " 10 " gives 10, while 10x becomes a
				// BBDEnvException.
				return Integer.parseInt(getStrProp(p));
			} catch (NumberFormatException e) {
				throw new BBDEnvUtils.BBDEnvException("Property " + p + " is not a number : " + e.getMessage());
			}
		}

		public String getClearPwd() throws BBDEnvUtils.BBDEnvException {
			return getStrProp(Props.PASSWORD);
		}

		public FCSSideConf getFCSSideConf() {
			return new FCSSideConf();
		}

		/**
		 * The "fcs." properties, passed to the remote exec in its parameter map.
		 */
		public class FCSSideConf {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public void putInMap(Map map) {
				// Reads props at call time, and the fcs. prefix is case-sensitive. For example,
				// fcs.timeout=30 is put in the map under key fcs.timeout with value 30.
				for (String key : props.stringPropertyNames())
					if (key.startsWith("fcs."))
						map.put(key, props.getProperty(key));
			}
		}
	}
}
