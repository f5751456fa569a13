/*
 * Exercises DefaultDataSource in two forms: as per-tag pools read from db.xml, and as a plain
 * source built from a connection string. It covers pooled and direct connections, retrying,
 * rebuilding a source for a tag, and closing all pools.
 */
package pyro.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

public class DefaultDataSourceTest {

	/**
	 * Returns the single value of SELECT 1 FROM DUAL. Other tests in the package use it as a
	 * connection check.
	 */
	static int selectOne(Connection c) throws Exception {
		ResultSet rs = c.createStatement().executeQuery("SELECT 1 FROM DUAL");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void pooledSourcePerTagConnectsReconnectsAndRetries() throws Exception {
		// The third argument sets the pool size and overrides the 3 in the tag, as the
		// getMaxConnections assertion shows.
		DefaultDataSource.init("ussd,report", DataSourceConfigurationTest.configFile(), 2);
		DefaultDataSource ds = DefaultDataSource.getDataSource("ussd");
		assertSame(ds, DefaultDataSource.getDataSource("ussd"));
		assertEquals(2, ds.getMaxConnections());
		Connection c = ds.getConnection();
		assertEquals(1, selectOne(c));
		Connection pooled = ds.getConnectionFromPool();
		assertEquals(1, selectOne(pooled));
		pooled.close();
		assertEquals(1, selectOne(DefaultDataSource.getDataSource("report").getConnection()));

		// retryConnection, even when given a connection that still works, must return one that
		// runs SQL.
		Connection retried = ds.retryConnection(c);
		assertEquals(1, selectOne(retried));
		retried.close();

		// reconnectDataSource builds a new source for the tag instead of returning the cached one.
		DefaultDataSource fresh = DefaultDataSource.reconnectDataSource("ussd");
		assertNotSame(ds, fresh);
		assertEquals(1, selectOne(fresh.getConnection()));
		// After the static close the pools are shut, so the fresh source must throw SQLException
		// when asked for a pooled connection.
		DefaultDataSource.close();
		try {
			fresh.getConnectionFromPool();
			fail("pool still open");
		} catch (SQLException e) {
		}
	}

	@Test
	public void sourceFromConnectionStringUsesDriverManager() throws Exception {
		DefaultDataSource ds = new DefaultDataSource("jdbc:h2:mem:direct", "org.h2.Driver", "sa", "");
		Connection c = ds.getConnection();
		assertEquals(1, selectOne(c));
		c.close();
		// Closing one connection must not stop the source from opening another.
		assertEquals(1, selectOne(ds.getConnection()));
	}
}
