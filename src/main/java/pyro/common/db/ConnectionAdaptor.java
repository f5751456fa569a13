package pyro.common.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import pyro.common.util.PyroLogger;

/*
 * This class will take Data Source as input and execute queries. 
 * 		1. it will use only connection taken from data source
 * 		2. it will maintain arrays of resources
 * 		3. Will Retry if no connection or connection fails
 * 
 * Close method will call to the all resources created. 
 */
public class ConnectionAdaptor {
	private static PyroLogger log = PyroLogger.getLogger(ConnectionAdaptor.class);
	private DataSource dataSource = null;
	private Connection connection = null;
	private Statement stmt_arr[] = new Statement[1];
	private PreparedStatement pstmt_arr[] = new PreparedStatement[1];

	public ConnectionAdaptor (DataSource dataSource) throws SQLException {
		this.dataSource = dataSource;
		getConnectionInner();
	}

	public Connection getConnection() throws SQLException {
		return connection;
	}
	
	/**
	 * Makes rounds of up to getMaxConnections() attempts. A failure whose message contains "close"
	 * or "Close" waits 200 ms and counts as an attempt, and any other SQLException propagates. A
	 * failed round sleeps 1 s, 2 s and 3 s (kounter 1 to 3), each followed by a new round; after
	 * the fourth failed round it returns null.
	 */
	private Connection getConnectionInner() throws SQLException {
		int kounter = 0;
		int i = 0;
		while (true) {
			if (i >= dataSource.getMaxConnections()) {
				// attempts used up: back off, up to three times, while there is no connection
				kounter++;
				if(connection == null && kounter <= 3) {
					try {
						Thread.sleep( kounter * 1000);
					} catch (InterruptedException iex) {
					}
				}
				if (connection == null && kounter <= 3) {
					i = 0;
					continue;
				}
				return connection;
			}
			try {
				connection = dataSource.getConnection(); 
			} catch(SQLException ex) {
				log.error(kounter + " getConnectionInner : " + ex.getMessage());
				if (ex.getMessage().contains("close") || ex.getMessage().contains("Close")) {
					int wait_milliseconds = 200;
					try {
						Thread.sleep(wait_milliseconds);
					} catch (InterruptedException iex) {
					}
				} else {
					throw ex;
				}
			}
			// Pushing i past the limit makes the next pass take the return branch, which skips the
			// sleep because connection is set.
			if(connection != null)
				i = dataSource.getMaxConnections();
			i++;
		}
	}
	
	/**
	 * Slot 0 is filled first. Each later call copies into an array one longer, so after three
	 * calls stmt_arr has length 3.
	 */
	public Statement createStatement() throws SQLException {
		Statement stmt = createStatementInner();
		
		if (stmt_arr[0] != null) {
			Statement stmt_arr_new[] = new Statement[stmt_arr.length + 1]; 
			int i = 0;
			for (i = 0; i < stmt_arr.length; i++)
				stmt_arr_new[i] = stmt_arr[i];
			stmt_arr_new[i] = stmt;
			stmt_arr = stmt_arr_new;
		} else {
			stmt_arr[0] = stmt; 
		}
		return stmt;
	}
	
	public PreparedStatement prepareStatement(String query) throws SQLException {
		PreparedStatement pstmt = prepareStatementInner(query);
		
		if (pstmt_arr[0] != null) {
			PreparedStatement pstmt_arr_new[] = new PreparedStatement[pstmt_arr.length + 1]; 
			int i = 0;
			for (i = 0; i < pstmt_arr.length; i++)
				pstmt_arr_new[i] = pstmt_arr[i];
			pstmt_arr_new[i] = pstmt;
			pstmt_arr = pstmt_arr_new;
		} else {
			pstmt_arr[0] = pstmt; 
		}
		return pstmt;
	}
	
	/**
	 * Up to four attempts. A "close"/"Close" failure runs close(), which also closes every
	 * statement handed out so far, then fetches a fresh connection. Setting i to 1000 ends the
	 * loop.
	 */
	private Statement createStatementInner() throws SQLException {
		Statement stmt = null;
		for (int i = 0; i < 4; i++) {
			try {
				stmt = connection.createStatement();
			} catch(SQLException ex) {
				log.error("createStatementInner : " + ex.getMessage());
				if (ex.getMessage().contains("close") || ex.getMessage().contains("Close")) {
					close();
					getConnectionInner();
				} else {
					throw ex;
				} 
			}
			if (stmt != null)
				i = 1000;
		}
		return stmt;
	}

	private PreparedStatement prepareStatementInner(String query) throws SQLException {
		PreparedStatement pstmt = null;
		for (int i = 0; i < 4; i++) {
			try {
				pstmt = connection.prepareStatement(query);
			} catch(SQLException ex) {
				log.error("prepareStatementInner : " + ex.getMessage());
				if (ex.getMessage().contains("close") || ex.getMessage().contains("Close")) {
					close();
					getConnectionInner();
				} else {
					throw ex;
				} 
			}
			if (pstmt != null)
				i = 1000;
		}
		return pstmt;
	}

	/**
	 * Statements close before prepared statements and the connection, and close errors are
	 * ignored. Both arrays go back to one empty slot.
	 */
	public void close() {
		for (int i = 0; i < stmt_arr.length; i++) {
			Statement stmt = stmt_arr[i];
			if (stmt != null) 
				try {
					stmt.close();
				} catch (Exception ex) {
					
				}
		}
		stmt_arr = new Statement[1];

		for (int i = 0; i < pstmt_arr.length; i++) {
			PreparedStatement pstmt = pstmt_arr[i];
			if (pstmt != null) 
				try {
					pstmt.close();
				} catch (Exception ex) {
					
				}
		}
		pstmt_arr = new PreparedStatement[1];

		try {
			if (connection != null)
				connection.close();
		} catch (Exception ex) {
			
		}
		connection = null;
	}
}
