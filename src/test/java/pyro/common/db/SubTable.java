package pyro.common.db;

import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The builder tests' table on an in-memory H2 database in Oracle mode. */
class SubTable {

	static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	ConnectionAdaptor adaptor;
	Statement st;
	Date made;

	SubTable() throws Exception {
		adaptor = new ConnectionAdaptor(new DefaultDataSource("jdbc:h2:mem:qb;MODE=Oracle", "org.h2.Driver", "sa", ""));
		st = adaptor.createStatement();
		st.execute("CREATE TABLE sub (id INT, name VARCHAR(40), hits BIGINT, made TIMESTAMP, seen TIMESTAMP)");
		made = FORMAT.parse("2026-03-04 05:06:07");
	}

	void drop() throws Exception {
		st.execute("DROP TABLE sub");
		adaptor.close();
	}

	/** name|hits|made of the row, null when it is gone; seen must hold the database's now. */
	String row(int id) throws Exception {
		ResultSet rs = st.executeQuery("SELECT name, hits, made, seen FROM sub WHERE id=" + id);
		if (!rs.next())
			return null;
		assertTrue(Math.abs(rs.getTimestamp(4).getTime() - System.currentTimeMillis()) < 5000);
		return rs.getString(1) + "|" + rs.getLong(2) + "|" + FORMAT.format(rs.getTimestamp(3));
	}
}
