/*
 * Runs the statements QueryBuilderNew builds against SubTable's H2 table in Oracle mode, and
 * checks each one through the row it leaves. It covers literal INSERT, UPDATE and DELETE text run
 * on a plain Statement, the same three as PreparedStatements with bound values, and date
 * formatting on two threads at once. Each test gets a fresh table from @Before and drops it in
 * @After.
 */
package pyro.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class QueryBuilderNewTest {

	SubTable t;

	@Before
	public void createTable() throws Exception {
		t = new SubTable();
	}

	@After
	public void dropTable() throws Exception {
		t.drop();
	}

	@Test
	public void literalInsertUpdateDeleteRun() throws Exception {
		QueryBuilderNew qb = new QueryBuilderNew("sub", QueryBuilderNew.INSERT_QUERY, QueryBuilderNew.DB_ORACLE);
		qb.setInt("id", 1);
		// The apostrophe must be escaped in the literal SQL, or the INSERT would not parse.
		qb.setString("name", "O'Neil");
		// 5000000000 is beyond int range, so this checks that long values are not truncated.
		qb.setLong("hits", 5000000000L);
		qb.setDBDate("made", t.made);
		// SYSDATE goes in unquoted as a database function; SubTable.row checks that seen is within
		// 5 seconds of now.
		qb.setDBFunction("seen", "SYSDATE");
		assertEquals(1, t.st.executeUpdate(qb.getQuery()));
		assertEquals("O'Neil|5000000000|2026-03-04 05:06:07", t.row(1));

		qb = new QueryBuilderNew("sub", QueryBuilderNew.UPDATE_QUERY, QueryBuilderNew.DB_ORACLE);
		qb.setString("name", "D'Arcy");
		// setDate also takes a date as text in yyyy-MM-dd HH:mm:ss form.
		qb.setDate("made", "2027-01-02 03:04:05");
		// The where conditions use the row's values from before this update: id 1, the old date
		// and the name O'Neil.
		qb.setInt_WhereCondition("id", 1);
		qb.setDate_WhereCondition("made", t.made);
		qb.setString_WhereCondition("name", "O'Neil");
		assertEquals(1, t.st.executeUpdate(qb.getQuery()));
		assertEquals("D'Arcy|5000000000|2027-01-02 03:04:05", t.row(1));

		qb = new QueryBuilderNew("sub", QueryBuilderNew.DELETE_QUERY, QueryBuilderNew.DB_ORACLE);
		qb.setLong_WhereCondition("hits", 5000000000L);
		// A function in a where condition: ABS(-1) evaluates to 1, which matches the row's id.
		qb.setDBFunction_WhereCondition("id", "ABS(-1)");
		assertEquals(1, t.st.executeUpdate(qb.getQuery()));
		assertEquals(null, t.row(1));
	}

	@Test
	public void preparedInsertUpdateDeleteBindValues() throws Exception {
		// STMT_PREPARED makes the builder produce a PreparedStatement with the values bound.
		QueryBuilderNew qb = new QueryBuilderNew("sub", QueryBuilderNew.INSERT_QUERY, true, QueryBuilderNew.STMT_PREPARED, QueryBuilderNew.DB_ORACLE);
		qb.setInt("id", 2);
		// SYSDATE sits between bound columns, so it must stay in the SQL while the values around
		// it become parameters in order.
		qb.setDBFunction("seen", "SYSDATE");
		qb.setString("name", "O'Neil");
		qb.setLong("hits", 7L);
		qb.setDate("made", t.made);
		// getPreparedStatement is given either an adaptor with a null connection, as here, or a
		// connection with a null adaptor, as in the update below.
		assertEquals(1, qb.getPreparedStatement(null, t.adaptor).executeUpdate());
		assertEquals("O'Neil|7|2026-03-04 05:06:07", t.row(2));

		qb = new QueryBuilderNew("sub", QueryBuilderNew.UPDATE_QUERY, true, QueryBuilderNew.STMT_PREPARED, QueryBuilderNew.DB_ORACLE);
		qb.setLong("hits", 8L);
		qb.setString_WhereCondition("name", "O'Neil");
		qb.setDate_WhereCondition("made", t.made);
		assertEquals(1, qb.getPreparedStatement(t.adaptor.getConnection(), null).executeUpdate());
		assertEquals("O'Neil|8|2026-03-04 05:06:07", t.row(2));

		qb = new QueryBuilderNew("sub", QueryBuilderNew.DELETE_QUERY, true, QueryBuilderNew.STMT_PREPARED, QueryBuilderNew.DB_ORACLE);
		qb.setInt_WhereCondition("id", 2);
		qb.setLong_WhereCondition("hits", 8L);
		assertEquals(1, qb.getPreparedStatement(null, t.adaptor).executeUpdate());
		assertEquals(null, t.row(2));
	}

	@Test
	public void buildersOnTwoThreadsFormatTheirOwnDates() throws Exception {
		// A one-slot array lets either thread report the first wrong query or exception back to
		// the test thread.
		final String[] bad = new String[1];
		Thread[] threads = new Thread[2];
		for (int n = 0; n < threads.length; n++) {
			// Thread 1's date is 400 days plus 3723000 ms (1 h 2 min 3 s) after thread 0's, so
			// every field of the formatted text differs between the two threads.
			final Date d = new Date(t.made.getTime() + n * 400 * 86400000L + n * 3723000L);
			final String expected = "UPDATE sub SET made='" + SubTable.FORMAT.format(d) + "'";
			threads[n] = new Thread() {
				public void run() {
					try {
						// Both loops stop early once either thread has recorded a failure.
						for (int i = 0; i < 20000 && bad[0] == null; i++) {
							QueryBuilderNew qb = new QueryBuilderNew("sub", QueryBuilderNew.UPDATE_QUERY, QueryBuilderNew.DB_ORACLE);
							qb.setDate("made", d);
							if (!expected.equals(qb.getQuery()))
								bad[0] = qb.getQuery();
						}
					} catch (RuntimeException e) {
						bad[0] = e.toString();
					}
				}
			};
			threads[n].start();
		}
		for (Thread th : threads)
			th.join();
		// Null means every query on both threads carried its own date.
		assertNull(bad[0]);
	}
}
