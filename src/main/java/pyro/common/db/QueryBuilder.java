/*
 * Collects column names with typed values, plus equality conditions, into fixed-size parallel
 * arrays, then renders them as one INSERT, UPDATE or DELETE statement for Oracle or MySQL. The set
 * methods fill the value list and the _WhereCondition methods fill the condition list; callers add
 * entries first and build afterwards. getQuery renders every value inline as SQL text.
 * getPreparedStatement renders "?" placeholders when the statement type is STMT_PREPARED and then
 * binds the values in that same order. Date strings containing SYSDATE pass through as Oracle
 * expressions; for MySQL, getDBSysdate turns them into a computed timestamp, caching it in static
 * fields shared by all instances.
 */
package pyro.common.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Entries stay in the arrays after a build, so every later build includes them again; the built
 * text is also kept in query.
 */
public class QueryBuilder{
	
	/**
	 * Type tags stored in columnTypes and columnTypes_w; getValue and the binding loops in
	 * getPreparedStatement switch on them to pick quoting or the JDBC setter.
	 */
	private static final int STRING_TYPE = 1;
	private static final int DATE_TYPE = 2;
	private static final int INT_TYPE = 4;
	private static final int LONG_TYPE = 5;
	private static final int DBFUNCTION_TYPE = 6;
	
	public static final int INSERT_QUERY = 1;
	public static final int UPDATE_QUERY = 2;
	public static final int DELETE_QUERY = 3;
	
	public static final int STMT_NORMAL = 1;
	public static final int STMT_PREPARED = 2;
	
	public static final int DB_ORACLE = 1;
	public static final int DB_MYSQL = 2;
	
	/**
	 * Chooses the dialect for the date conversion functions in setDate and for backslash escaping
	 * in escapeLiteral.
	 */
	private int db_type = DB_ORACLE;
	
	/**
	 * With STMT_PREPARED, getValue emits "?" for every entry except database functions;
	 * prepareQuery overrides it while it builds.
	 */
	private int statement_type = STMT_NORMAL;
	
	private int query_type = 0;
	private String tablename = null;

	/**
	 * Count of filled slots in the three value arrays below; each set call writes at this position
	 * and then increments it, so entries keep their call order, and at most 100 fit.
	 */
	private int index = 0;
	private String columnNames[] = new String[100];
	private int columnTypes[] = new int[100];
	private Object values[] = new Object[100];

	/**
	 * Same scheme for WHERE conditions, which hold at most 10 entries and are joined with AND as
	 * column=value tests.
	 */
	private int index_w = 0;
	private String columnNames_w[] = new String[10];
	private int columnTypes_w[] = new int[10];
	private Object values_w[] = new Object[10];
	
	/**
	 * Set by every add call; while false, prepareQuery leaves query untouched and returns its
	 * previous value, which is null on a fresh instance.
	 */
	private boolean isModified = false;
	private String query = null;
	
	/**
	 * When false, setString and setDate(String, Object) drop a null value, so the column is left
	 * out of the statement instead of being written as null; setDate(String, String) inherits this
	 * through setString.
	 */
	private boolean nullAllow = true;
	/**
	 * Formats java.util.Date values as quoted literals in getValue; its pattern matches the
	 * TO_DATE and STR_TO_DATE masks used in setDate.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_STRING);

	public static final String DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Cache for getDBSysdate, static and so shared by every instance: the time of the last
	 * computation in milliseconds and the string produced then.
	 */
	private static long currentTime;
	private static String currentTime_Str;

	/**
	 * Used only by getClone, which assigns the fields itself.
	 */
	private QueryBuilder(){}
	
	/**
	 * Keeps the defaults: null values allowed and statement type STMT_NORMAL.
	 */
	public QueryBuilder(String tablename, int query_type, int db_type){
		this.query_type = query_type;
		this.tablename = tablename;
		this.db_type = db_type;
	}
 
	public QueryBuilder(String tablename, int query_type, boolean nullAllow, int statement_type, int db_type){
		this.statement_type = statement_type;
		this.query_type = query_type;
		this.tablename = tablename;
		this.nullAllow = nullAllow;
		this.db_type = db_type;
	}

	public QueryBuilder(String tablename, int query_type, boolean nullAllow, int db_type){
		this.query_type = query_type;
		this.tablename = tablename;
		this.nullAllow = nullAllow;
		this.db_type = db_type;
	}
	
	public int getStatement_type(){
		return statement_type;
	}

	/**
	 * Stores the value as raw SQL text: getValue never quotes or escapes it and it never gets a
	 * placeholder, so getPreparedStatement binds nothing for it.
	 */
	public void setDBFunction(String columnname, String value){
		isModified = true;
		columnNames[index] = columnname;
		columnTypes[index] = DBFUNCTION_TYPE;
		values[index] = value;
		index++;
	}
	
	public void setString(String columnname, String value){
		if(!nullAllow && value == null)
			return;
		isModified = true;
		columnNames[index] = columnname;
		columnTypes[index] = STRING_TYPE;
		values[index] = value;
		index++;
	}
	
	/**
	 * Accepts a java.util.Date, formatted with DATE_FORMAT_STRING, or a String, quoted as is; an
	 * argument whose static type is String picks the setDate(String, String) overload instead.
	 */
	public void setDate(String columnname, Object date){
		if(!nullAllow && date == null)
			return;
		isModified = true;
		columnNames[index] = columnname;
		values[index] = date;
		columnTypes[index] = DATE_TYPE;
		index++;
	}
	
	/**
	 * The int is boxed into an Integer; getPreparedStatement unboxes it with a cast, so the stored
	 * type must stay Integer.
	 */
	public void setInt(String columnname, int value){
		isModified = true;
		columnNames[index] = columnname;
		columnTypes[index] = INT_TYPE;
		values[index] = value;
		index++;
	}
	
	public void setLong(String columnname, long value){
		isModified = true;
		columnNames[index] = columnname;
		columnTypes[index] = LONG_TYPE;
		values[index] = value;
		index++;
	}

	/**
	 * Turns a date string into an SQL expression stored as a database function. On Oracle a plain
	 * value v becomes TO_DATE('v', 'YYYY-MM-DD HH24:MI:SS'), while "SYSDATE+1" passes through
	 * unchanged.
	 */
	public void setDate(String columnname, String value){
		String value_new = value;
		// A null goes through setString, so it is dropped when nullAllow is false and otherwise
		// appears as the text null in the query.
		if(value_new == null){
			setString(columnname, value_new);
		}
		else if(value_new.equals("SYSDATE")){
			// For MySQL the expression is evaluated here by getDBSysdate into a timestamp string
			// and wrapped in STR_TO_DATE; Oracle receives SYSDATE itself.
			if(db_type == DB_MYSQL){
				value_new = getDBSysdate(value_new);
				value_new = "STR_TO_DATE('"+value_new+"', '%Y-%m-%d %H:%i:%s')";
			}
			setDBFunction(columnname, value_new);
		}
		else if(value_new.contains("SYSDATE")){
			// Covers arithmetic such as "SYSDATE-1/24"; on MySQL getDBSysdate applies the offset,
			// here one hour before now.
			if(db_type == DB_MYSQL){
				value_new = getDBSysdate(value_new);
				value_new = "STR_TO_DATE('"+value_new+"', '%Y-%m-%d %H:%i:%s')";
			}
			setDBFunction(columnname, value_new);
		}
		else if(value_new.contains("(")){
			// Any other value containing a parenthesis is taken as a function call and inserted
			// without quoting.
			setDBFunction(columnname, value_new);
		}
		else{
			// A plain value is escaped and wrapped in the dialect's string-to-date function, with
			// a mask equal to DATE_FORMAT_STRING.
			if(db_type == DB_MYSQL){
				value_new = "STR_TO_DATE('"+escapeLiteral(value_new)+"', '%Y-%m-%d %H:%i:%s')";
			}
			else{
				value_new = "TO_DATE('"+escapeLiteral(value_new)+"', 'YYYY-MM-DD HH24:MI:SS')";
			}
			setDBFunction(columnname, value_new);
		}
	}

	/**
	 * Doubles single quotes so the value stays inside one SQL string literal: it's becomes it''s.
	 */
	private String escapeLiteral(Object value){
		String s = String.valueOf(value);
		// MySQL also treats the backslash as an escape character inside string literals, so it is
		// doubled here as well.
		if(db_type == DB_MYSQL)
			s = s.replace("\\", "\\\\");
		return s.replace("'", "''");
	}

	public void setDBFunction_WhereCondition(String columnname, String value){
		isModified = true;
		columnNames_w[index_w] = columnname;
		columnTypes_w[index_w] = DBFUNCTION_TYPE;
		values_w[index_w] = value;
		index_w++;
	}

	/**
	 * Condition setters skip the nullAllow check, so a null value is still recorded; inline it
	 * renders as column=null.
	 */
	public void setString_WhereCondition(String columnname, String value){
		isModified = true;
		columnNames_w[index_w] = columnname;
		columnTypes_w[index_w] = STRING_TYPE;
		values_w[index_w] = value;
		index_w++;
	}
	
	public void setDate_WhereCondition(String columnname, Object date){
		isModified = true;
		columnNames_w[index_w] = columnname;
		columnTypes_w[index_w] = DATE_TYPE;
		values_w[index_w] = date;
		index_w++;
	}
	
	public void setInt_WhereCondition(String columnname, int value){
		isModified = true;
		columnNames_w[index_w] = columnname;
		columnTypes_w[index_w] = INT_TYPE;
		values_w[index_w] = value;
		index_w++;
	}
	
	public void setLong_WhereCondition(String columnname, long value){
		isModified = true;
		columnNames_w[index_w] = columnname;
		columnTypes_w[index_w] = LONG_TYPE;
		values_w[index_w] = value;
		index_w++;
	}

	/**
	 * Inline, a string x becomes 'x' with quotes escaped, a Date becomes its quoted
	 * DATE_FORMAT_STRING form, numbers and functions are returned as they are, and a null string
	 * or date returns null, which string concatenation prints as null.
	 */
	private Object getValue(int type, Object value){
		// In prepared mode only database functions appear in the SQL; every other entry becomes a
		// placeholder bound later in the same order.
		if(statement_type == STMT_PREPARED){
			if(type == DBFUNCTION_TYPE)
				return value;
			return "?";
		}
		if(type == STRING_TYPE){
			if(value != null)
				return "'"+escapeLiteral(value)+"'";
			return value;
		}
		if(type == DATE_TYPE){
			if(value != null){
				if(value instanceof String)
					return "'"+escapeLiteral(value)+"'";
				return "'"+sdf.format((java.util.Date)value)+"'";
			}
		}
		else if(type == INT_TYPE){
			return value;
		}
		else if(type == LONG_TYPE){
			return value;
		}
		else if(type == DBFUNCTION_TYPE){
			return value;
		}
		return null;
	}

	/**
	 * Renders inline literals by switching statement_type to STMT_NORMAL during the build, so
	 * getQuery and toString show readable SQL even for a prepared builder. For example,
	 * setString("name","it's"), setInt("age",3) and setLong_WhereCondition("id",7) on an UPDATE of
	 * table t give UPDATE t SET name='it''s',age=3 WHERE id=7.
	 */
	private String prepareQuery(){
		int statement_type_old = statement_type;
		statement_type = STMT_NORMAL;
		if(isModified){
			if(query_type == INSERT_QUERY){
				String query_cols = null;
				String query_values = "";
				if(index > 0){
					query_cols = columnNames[0];
					query_values += getValue(columnTypes[0], values[0]);
				}
				// Entries after the first get a leading comma, so the list has no stray separator.
				for(int i=1; i<index; i++){
					query_cols = query_cols + ","+columnNames[i];
					query_values = query_values + ","+getValue(columnTypes[i], values[i]);
				}
				query = "INSERT INTO "+tablename+" ("+query_cols+") VALUES ("+query_values+")";
			}
			else if(query_type == UPDATE_QUERY){
				String set_text = null;
				if(index > 0){
					set_text = columnNames[0] + "=" + getValue(columnTypes[0], values[0]);
				}
				for(int i=1; i<index; i++){
					set_text = set_text +","+columnNames[i] + "=" + getValue(columnTypes[i], values[i]);
				}
				query = "UPDATE "+tablename+" SET "+set_text;
				// Without conditions the UPDATE or DELETE applies to every row of the table.
				if(index_w > 0){
					String where_text = columnNames_w[0] + "=" + getValue(columnTypes_w[0], values_w[0]);
					for(int i=1; i<index_w; i++){
						where_text = where_text +" AND "+columnNames_w[i] + "=" + getValue(columnTypes_w[i], values_w[i]);
					}
					query = query +" WHERE "+where_text;
				}
			}
			else if(query_type == DELETE_QUERY){
				query = "DELETE FROM "+tablename;
				if(index_w > 0){
					String where_text = columnNames_w[0] + "=" + getValue(columnTypes_w[0], values_w[0]);
					for(int i=1; i<index_w; i++){
						where_text = where_text +" AND "+columnNames_w[i] + "=" + getValue(columnTypes_w[i], values_w[i]);
					}
					query = query +" WHERE "+where_text;
				}
			}
		}
		statement_type = statement_type_old;
		return query;
	}
	
	public String getQuery(){
		return prepareQuery();
	}

	/**
	 * Returns the text from the last build by getQuery, toString or getPreparedStatement without
	 * rebuilding.
	 */
	public String getExcutedQuery(){
		return query;
	}
	
	/**
	 * Builds the SQL with the current statement_type and stores it in query; a non-null
	 * ConnectionAdaptor is used instead of the Connection. With the UPDATE example above in
	 * prepared mode the text is UPDATE t SET name=?,age=? WHERE id=? and parameters 1 to 3 receive
	 * "it's", 3 and 7.
	 */
	public PreparedStatement getPreparedStatement(Connection connection, ConnectionAdaptor conn) throws SQLException{
		// Unlike prepareQuery, this ignores isModified and rebuilds every time.
		if(query_type == INSERT_QUERY){
			String query_cols = null;
			String query_values = "";
			if(index > 0){
				query_cols = columnNames[0];
				query_values += getValue(columnTypes[0], values[0]);
			}
			for(int i=1; i<index; i++){
				query_cols = query_cols + ","+columnNames[i];
				query_values = query_values + ","+getValue(columnTypes[i], values[i]);
			}
			query = "INSERT INTO "+tablename+" ("+query_cols+") VALUES ("+query_values+")";
		}
		else if(query_type == UPDATE_QUERY){
			String set_text = null;
			if(index > 0){
				set_text = columnNames[0] + "=" + getValue(columnTypes[0], values[0]);
			}
			for(int i=1; i<index; i++){
				set_text = set_text +","+columnNames[i] + "=" + getValue(columnTypes[i], values[i]);
			}
			query = "UPDATE "+tablename+" SET "+set_text;
			if(index_w > 0){
				String where_text = columnNames_w[0] + "=" + getValue(columnTypes_w[0], values_w[0]);
				for(int i=1; i<index_w; i++){
					where_text = where_text +" AND "+columnNames_w[i] + "=" + getValue(columnTypes_w[i], values_w[i]);
				}
				query = query +" WHERE "+where_text;
			}
		}
		else if(query_type == DELETE_QUERY){
			query = "DELETE FROM "+tablename;
			if(index_w > 0){
				String where_text = columnNames_w[0] + "=" + getValue(columnTypes_w[0], values_w[0]);
				for(int i=1; i<index_w; i++){
					where_text = where_text +" AND "+columnNames_w[i] + "=" + getValue(columnTypes_w[i], values_w[i]);
				}
				query = query +" WHERE "+where_text;
			}
		}
		
		PreparedStatement pstmt = null;

		if(conn != null)
			pstmt = conn.prepareStatement(query);
		else
			pstmt = connection.prepareStatement(query);

		// A null statement is reported as SQLException, so callers handle one exception type.
		if(pstmt == null)
			throw new SQLException("Exception in getting PreparedStatement");

		// JDBC parameter indexes start at 1; no advances only when a value is bound, keeping it
		// aligned with the placeholders in the text.
		int no = 1;
		// Value entries are bound first and conditions after, the order in which their
		// placeholders appear; database functions are skipped because they have no placeholder,
		// and a null date is bound through setDate with null.
		for(int i=0; i<index; i++){
			if(columnTypes[i] == STRING_TYPE){
				pstmt.setString(no++, (String)values[i]);
			}
			else if(columnTypes[i] == DATE_TYPE){
				Object date = values[i];
				if(date != null){
					if(date instanceof String){
						pstmt.setString(no++, (String)date);
					}
					else{
						java.util.Date d = (java.util.Date)date;
						pstmt.setTimestamp(no++, new java.sql.Timestamp(d.getTime()));
					}
				}
				else
					pstmt.setDate(no++, null);
			}
			else if(columnTypes[i] == INT_TYPE){
				pstmt.setInt(no++, (Integer)values[i]);
			}
			else if(columnTypes[i] == LONG_TYPE){
				pstmt.setLong(no++, (Long)values[i]);
			}
			else if(columnTypes[i] == DBFUNCTION_TYPE){
			}
		}
		for(int i=0; i<index_w; i++){
			if(columnTypes_w[i] == STRING_TYPE){
				pstmt.setString(no++, (String)values_w[i]);
			}
			else if(columnTypes_w[i] == DATE_TYPE){
				Object date = values_w[i];
				if(date != null){
					if(date instanceof String){
						pstmt.setString(no++, (String)date);
					}
					else{
						java.util.Date d = (java.util.Date)date;
						pstmt.setTimestamp(no++, new java.sql.Timestamp(d.getTime()));
					}
				}
				else
					pstmt.setDate(no++, null);
			}
			else if(columnTypes_w[i] == INT_TYPE){
				pstmt.setInt(no++, (Integer)values_w[i]);
			}
			else if(columnTypes_w[i] == LONG_TYPE){
				pstmt.setLong(no++, (Long)values_w[i]);
			}
			else if(columnTypes_w[i] == DBFUNCTION_TYPE){
			}
		}

		return pstmt;
	}
	
	public String toString(){
		return getQuery();
	}

	/**
	 * Copies the settings into a new instance but assigns the same array objects, so entries
	 * written through either instance land in the shared arrays; statement_type and db_type keep
	 * their defaults.
	 */
	private QueryBuilder getClone(){
		QueryBuilder qb = new QueryBuilder();
		qb.query_type = this.query_type;
		qb.tablename = this.tablename;

		qb.index = this.index;
		qb.columnNames = this.columnNames;
		qb.columnTypes = this.columnTypes;
		qb.values = this.values;

		qb.index_w = this.index_w;
		qb.columnNames_w = this.columnNames_w;
		qb.columnTypes_w = this.columnTypes_w;
		qb.values_w = this.values_w;

		qb.isModified = this.isModified;
		qb.query = this.query;
		qb.nullAllow = this.nullAllow;
		return qb;
	}
	
	/**
	 * Offset in milliseconds added to the local clock by both getDBSysdate methods.
	 */
	private static long db_time_diff = 0;

	/**
	 * Returns the current time plus db_time_diff as DATE_FORMAT_STRING; a call within 500 ms of
	 * the last computation returns the cached string, so calls in that window get identical
	 * timestamps.
	 */
	public String getDBSysdate(){
		if(currentTime_Str != null){	//reuse the cached value within 500 ms
			if((System.currentTimeMillis() - currentTime) < 500)
				return currentTime_Str;
		}
		currentTime = System.currentTimeMillis();
		String date_str = getDateToString(new Date(currentTime + db_time_diff));
		currentTime_Str = date_str;
		return date_str;
	}
	
	/**
	 * Evaluates an Oracle-style SYSDATE expression locally; values without SYSDATE are returned
	 * unchanged and null gives null.
	 */
	public String getDBSysdate(String value){
		String resp = null;
		if(value != null){
			if(value.equals("SYSDATE")){
				return getDBSysdate();
			}
			else if(value.contains("SYSDATE")){
				long adding_ms = 0;
				boolean is_plus = false;
				// A plus sign is searched first and a minus only if none exists; with neither sign
				// the offset stays zero and the result is the current time.
				int offset_start = value.indexOf("+");
				if(offset_start != -1){
					is_plus = true;
				}
				else{
					offset_start = value.indexOf("-");
				}
				if(offset_start != -1){
					offset_start++;

					// Without a slash the number counts days: "SYSDATE+2" gives 2*24*60*60*1000 =
					// 172800000 ms. With a slash the divisor selects the unit.
					int slash_index = value.indexOf("/", offset_start);
					if(slash_index == -1){
						int offset_end = value.indexOf(")", offset_start);
						if(offset_end == -1)
							offset_end = value.length();
						// The number runs to a closing parenthesis or the end of the value;
						// non-numeric text throws NumberFormatException.
						int offset = Integer.parseInt(value.substring(offset_start, offset_end).trim());
						// The 24L makes the product long, so large day counts do not overflow int.
						adding_ms = offset * 24L*60*60 * 1000;
					}
					else{
						int offset = Integer.parseInt(value.substring(offset_start, slash_index).trim());
						String unit_str = value.substring(slash_index);
						// /86400 means seconds, /1440 minutes and /24 hours: "SYSDATE-30/1440"
						// gives 30*60*1000 = 1800000 ms subtracted. Any other divisor leaves the
						// offset at zero.
						if(unit_str.contains("86400")){
							adding_ms = offset * 1000L;
						}
						else if(unit_str.contains("1440")){
							adding_ms = offset * 60L * 1000;
						}
						else if(unit_str.contains("24")){
							adding_ms = offset*60L*60 * 1000;
						}
					}
				}
				
				long time_ms = System.currentTimeMillis() + db_time_diff;
				if(is_plus){
					time_ms = time_ms + adding_ms;
				}
				else{
					time_ms = time_ms - adding_ms;
				}	
				resp = getDateToString(new Date(time_ms));
			}
			else{
				resp = value;
			}
		}
		return resp;
	}
	
	private String getDateToString(Date date){
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_STRING);
		String date_str = null;
		try{
			date_str = sdf.format(date);
		}
		catch(Exception e){
			// If formatting fails, for example on a null date, the current time is formatted
			// instead; if that also fails the result is null.
			try{
				date_str = sdf.format(new Date());
			}
			catch(Exception e1){}
		}
		return date_str;
	}
}
