/*
 * Checks that DataSourceX, initialised with a comma-separated list of tags, returns one cached
 * source per tag. That source's connections run SQL, and its pool size is taken from the tag (3
 * for ussd).
 */
package pyro.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.sql.Connection;

import org.junit.Test;

public class DataSourceXTest {

	@Test
	public void pooledSourcePerTagRunsSql() throws Exception {
		DataSourceX.init("ussd,report", DataSourceConfigurationTest.configFile());
		DataSourceX ds = DataSourceX.getDataSource("ussd");
		assertSame(ds, DataSourceX.getDataSource("ussd"));
		assertEquals(3, ds.getMaxConnections());
		Connection c = ds.getConnection();
		assertEquals(1, DefaultDataSourceTest.selectOne(c));
		c.close();
		assertEquals(1, DefaultDataSourceTest.selectOne(DataSourceX.getDataSource("report").getConnection()));
	}
}
