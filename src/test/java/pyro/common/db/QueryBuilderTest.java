/*
 * Runs the same literal and prepared INSERT, UPDATE and DELETE checks as the QueryBuilderNew
 * tests, this time against QueryBuilder. It adds checks of the MySQL forms. There, dates are
 * wrapped in STR_TO_DATE, SYSDATE and SYSDATE offsets are turned into the current time as text,
 * backslashes in strings are escaped, and a function call such as NOW() passes through unquoted.
 */
package pyro.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class QueryBuilderTest {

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
		QueryBuilder qb = new QueryBuilder("sub", QueryBuilder.INSERT_QUERY, QueryBuilder.DB_ORACLE);
		qb.setInt("id", 1);
		qb.setString("name", "O'Neil");
		qb.setLong("hits", 5000000000L);
		// Given a Date object, setDate formats it into the literal as yyyy-MM-dd HH:mm:ss.
		qb.setDate("made", t.made);
		qb.setDBFunction("seen", "SYSDATE");
		assertEquals(1, t.st.executeUpdate(qb.getQuery()));
		assertEquals("O'Neil|5000000000|2026-03-04 05:06:07", t.row(1));

		qb = new QueryBuilder("sub", QueryBuilder.UPDATE_QUERY, QueryBuilder.DB_ORACLE);
		qb.setString("name", "D'Arcy");
		// The date as text is put into the SET clause as it is given.
		qb.setDate("made", "2027-01-02 03:04:05");
		qb.setInt_WhereCondition("id", 1);
		qb.setDate_WhereCondition("made", t.made);
		qb.setString_WhereCondition("name", "O'Neil");
		assertEquals(1, t.st.executeUpdate(qb.getQuery()));
		assertEquals("D'Arcy|5000000000|2027-01-02 03:04:05", t.row(1));

		qb = new QueryBuilder("sub", QueryBuilder.DELETE_QUERY, QueryBuilder.DB_ORACLE);
		qb.setLong_WhereCondition("hits", 5000000000L);
		// ABS(-1) evaluates to 1, so the delete matches id 1 only together with the hits value.
		qb.setDBFunction_WhereCondition("id", "ABS(-1)");
		assertEquals(1, t.st.executeUpdate(qb.getQuery()));
		assertEquals(null, t.row(1));
	}

	@Test
	public void preparedInsertUpdateDeleteBindValues() throws Exception {
		QueryBuilder qb = new QueryBuilder("sub", QueryBuilder.INSERT_QUERY, true, QueryBuilder.STMT_PREPARED, QueryBuilder.DB_ORACLE);
		qb.setInt("id", 2);
		// SYSDATE must stay in the SQL text while the columns on both sides are bound in order.
		qb.setDBFunction("seen", "SYSDATE");
		qb.setString("name", "O'Neil");
		qb.setLong("hits", 7L);
		qb.setDate("made", t.made);
		// getPreparedStatement is given either an adaptor or a connection; the other argument is
		// null.
		assertEquals(1, qb.getPreparedStatement(null, t.adaptor).executeUpdate());
		assertEquals("O'Neil|7|2026-03-04 05:06:07", t.row(2));

		qb = new QueryBuilder("sub", QueryBuilder.UPDATE_QUERY, true, QueryBuilder.STMT_PREPARED, QueryBuilder.DB_ORACLE);
		qb.setLong("hits", 8L);
		qb.setString_WhereCondition("name", "O'Neil");
		qb.setDate_WhereCondition("made", t.made);
		assertEquals(1, qb.getPreparedStatement(t.adaptor.getConnection(), null).executeUpdate());
		assertEquals("O'Neil|8|2026-03-04 05:06:07", t.row(2));

		qb = new QueryBuilder("sub", QueryBuilder.DELETE_QUERY, true, QueryBuilder.STMT_PREPARED, QueryBuilder.DB_ORACLE);
		qb.setInt_WhereCondition("id", 2);
		qb.setLong_WhereCondition("hits", 8L);
		assertEquals(1, qb.getPreparedStatement(null, t.adaptor).executeUpdate());
		assertEquals(null, t.row(2));
	}

	@Test
	public void mysqlFormsUseStrToDateAndEscapeBackslashes() throws Exception {
		QueryBuilder qb = new QueryBuilder("sub", QueryBuilder.INSERT_QUERY, QueryBuilder.DB_MYSQL);
		// For MySQL, SYSDATE is replaced by the current time as text inside STR_TO_DATE instead of
		// being left as a function.
		qb.setDate("seen", "SYSDATE");
		// The offset is in days: 30/1440 of a day is 30 minutes, so the value should be now minus
		// 1800000 ms.
		qb.setDate("made", "SYSDATE-30/1440");
		// The Java literal is the text a\b'c. MySQL needs the backslash and the apostrophe
		// doubled, which gives 'a\\b''c'.
		qb.setString("name", "a\\b'c");
		long now = System.currentTimeMillis();
		// Splitting on STR_TO_DATE(' leaves parts[1] and parts[2] starting with the date text of
		// seen and of made. The parse reads only that leading date and ignores what follows.
		String[] parts = qb.getQuery().split("STR_TO_DATE\\('");
		// The seen value must close with MySQL's format pattern and the comma before the next
		// column.
		assertTrue(parts[1].endsWith("', '%Y-%m-%d %H:%i:%s'),"));
		// Both dates must be within 2 s of the time taken just before the query was built.
		assertTrue(Math.abs(SubTable.FORMAT.parse(parts[1]).getTime() - now) < 2000);
		assertTrue(Math.abs(SubTable.FORMAT.parse(parts[2]).getTime() - (now - 30 * 60000)) < 2000);
		// In Java source the expected tail ,'a\\\\b''c') is the text ,'a\\b''c').
		assertTrue(qb.getQuery(), qb.getQuery().endsWith(",'a\\\\b''c')"));
	}

	@Test
	public void mysqlTakesASysdateOffsetWithoutParenthesesAndPassesFunctionCalls() throws Exception {
		QueryBuilder qb = new QueryBuilder("sub", QueryBuilder.UPDATE_QUERY, QueryBuilder.DB_MYSQL);
		long now = System.currentTimeMillis();
		// SYSDATE+1 yields date text one day (86400000 ms) ahead; the offset needs no parentheses.
		assertTrue(Math.abs(SubTable.FORMAT.parse(qb.getDBSysdate("SYSDATE+1")).getTime() - (now + 86400000L)) < 2000);
		// NOW() is treated as a function call and put unquoted.
		qb.setDate("made", "NOW()");
		assertEquals("UPDATE sub SET made=NOW()", qb.getQuery());
	}
}
