/*
 * Loads a properties file into one static Properties table that subclasses share and getProperty
 * reads. getProperty returns null for every key until loadProperties succeeds. Each further load
 * merges into the same table, and later values override earlier ones.
 */
package pyro.common.util;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

public class ConfigLoader {

	protected static Properties properties = null;

	protected static void loadProperties(String fileName) throws Exception {
		FileReader fr=null;
		try {
			File file = new File(fileName);
			fr = new FileReader(file);
			if (properties == null)
				properties = new Properties();
			properties.load(fr);
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (Exception ex) {}
			}
		}
	}

	public static String getProperty(String key) {
		if (properties != null)
			return properties.getProperty(key);
		else
			return null;
	}
}
