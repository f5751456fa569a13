/*
 * Checks that DataSourceConfiguration reads every key of the named tag, here ussd, from the db.xml
 * test resource.
 */
package pyro.common.db;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class DataSourceConfigurationTest {

	/**
	 * Turns the classpath resource into a file path, because the configuration classes take a
	 * path. The other data source tests reuse it.
	 */
	static String configFile() throws Exception {
		return new File(DataSourceConfigurationTest.class.getResource("/db.xml").toURI()).getPath();
	}

	@Test
	public void readsEveryKeyOfTheTag() throws Exception {
		DataSourceConfiguration dsc = new DataSourceConfiguration("ussd", configFile());
		assertEquals("org.h2.Driver", dsc.getDriverName());
		assertEquals("jdbc:h2:mem:ussd;DB_CLOSE_DELAY=-1;MODE=Oracle", dsc.getConnectionString());
		assertEquals("sa", dsc.getUsername());
		assertEquals("secret", dsc.getPassword());
		assertEquals(3, dsc.getMaxConnections());
		assertEquals("127.0.0.1", dsc.getIP());
		assertEquals("1521", dsc.getPort());
		assertEquals("USSDDB", dsc.getDataSourceName());
	}
}
