/*
 * Tests ConnectionAdaptor against an in-memory H2 database. Statements made through the adaptor
 * share its connection and close with it. A statement requested after the connection was closed
 * gets a fresh connection. Failures reported as a closed connection are retried. FlakySource is a
 * DataSource that throws that failure a set number of times before it connects.
 */
package pyro.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class ConnectionAdaptorTest {

	/** Reports a closed connection a given number of times, then connects. */
	static class FlakySource implements DataSource {
		/**
		 * Failures still to report. Each getConnection call decrements it, so FlakySource(3) fails
		 * three calls and connects on the fourth.
		 */
		int failures;

		FlakySource(int failures) {
			this.failures = failures;
		}

		public Connection getConnection() throws SQLException {
			if (failures-- > 0)
				throw new SQLException("Connection is closed");
			return DriverManager.getConnection("jdbc:h2:mem:adaptor", "sa", "");
		}

		public int getMaxConnections() {
			return 2;
		}
	}

	@Test
	public void statementsRunAndCloseTogether() throws Exception {
		ConnectionAdaptor adaptor = new ConnectionAdaptor(new FlakySource(0));
		Connection c = adaptor.getConnection();
		Statement s1 = adaptor.createStatement();
		Statement s2 = adaptor.createStatement();
		s1.execute("CREATE TABLE t (id INT)");
		PreparedStatement p = adaptor.prepareStatement("INSERT INTO t VALUES (?)");
		p.setInt(1, 4);
		assertEquals(1, p.executeUpdate());
		ResultSet rs = s2.executeQuery("SELECT id FROM t");
		rs.next();
		assertEquals(4, rs.getInt(1));

		// Closing the adaptor must close every statement it created as well as its connection.
		adaptor.close();
		assertTrue(s1.isClosed() && s2.isClosed() && p.isClosed() && c.isClosed());
	}

	@Test
	public void statementOnAClosedConnectionGetsANewOne() throws Exception {
		ConnectionAdaptor adaptor = new ConnectionAdaptor(new FlakySource(0));
		// The connection is closed without the adaptor knowing, so the next createStatement must
		// notice this and open another connection.
		adaptor.getConnection().close();
		ResultSet rs = adaptor.createStatement().executeQuery("SELECT 2 FROM DUAL");
		rs.next();
		assertEquals(2, rs.getInt(1));
		adaptor.getConnection().close();
		rs = adaptor.prepareStatement("SELECT 3 FROM DUAL").executeQuery();
		rs.next();
		assertEquals(3, rs.getInt(1));
		adaptor.close();
	}

	@Test
	public void closedConnectionReportsAreRetriedInNewRounds() throws Exception {
		ConnectionAdaptor adaptor = new ConnectionAdaptor(new FlakySource(3));
		// This passes only if the adaptor keeps asking after three "Connection is closed" errors
		// in a row.
		assertEquals(1, DefaultDataSourceTest.selectOne(adaptor.getConnection()));
		adaptor.close();
	}
}
