/*
 * Supplies JDBC connections plus a count bounding retry attempts per round.
 */
package pyro.common.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface DataSource {
	public Connection getConnection() throws SQLException;
    public int getMaxConnections();
}
