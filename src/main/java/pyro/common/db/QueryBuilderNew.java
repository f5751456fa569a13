/*
 * Builds INSERT, UPDATE or DELETE SQL for one table from column/value pairs that callers record
 * one at a time. Value setters fill the SET or INSERT list, and the _WhereCondition setters fill
 * an equality list joined by AND; both lists keep the order of the calls. getQuery and toString
 * render the SQL as text, with literals or with "?" placeholders depending on the statement type.
 * getPreparedStatement renders the same text and then binds the recorded values to the
 * placeholders in that order. All setter calls must come before rendering, since rendering reads
 * the lists as they stand.
 */
package pyro.common.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QueryBuilderNew{
	/**
	 * Type tags stored per column in columnTypes and columnTypes_w; getValue and the binding loops
	 * in getPreparedStatement branch on them.
	 */
	private static final int STRING_TYPE = 1;
	private static final int DATE_TYPE = 2;
	private static final int INT_TYPE = 4;
	private static final int LONG_TYPE=5;
	private static final int DBFUNCTION_TYPE=6;

	public static final int INSERT_QUERY = 1;
	public static final int UPDATE_QUERY = 2;
	public static final int DELETE_QUERY = 3;
	
	public static final int STMT_NORMAL=1;
    public static final int STMT_PREPARED=2;

	public static final int DB_ORACLE=1;
	public static final int DB_MYSQL=2;
	
	/**
	 * Read only by quoteLiteral, where DB_MYSQL adds backslash escaping to string literals.
	 */
	private int db_type = QueryBuilderNew.DB_ORACLE;
	/**
	 * With STMT_PREPARED, getValue emits "?" for every column except database-function text, and
	 * getPreparedStatement fills those markers.
	 */
	private int statement_type= QueryBuilderNew.STMT_NORMAL;
	private int query_type = 0;
	private String tablename = null;

	/**
	 * Value list: index is both the next free slot and the count of recorded columns. The arrays
	 * hold 50 entries, so a 51st setter call throws ArrayIndexOutOfBoundsException.
	 */
	private int index = 0;
	private String[] columnNames = new String[50];
	private int[] columnTypes = new int[50];
	private Object[] values = new Object[50];
	
	
	/**
	 * Where list with the same layout, capped at 10 conditions.
	 */
	private int index_w = 0;
	private String[] columnNames_w = new String[10];
	private int[] columnTypes_w = new int[10];
	private Object[]values_w = new Object[10];
	
	
	/**
	 * Set by every setter. prepareQuery rebuilds the text only when this is true and otherwise
	 * returns the cached query, which is null before any setter call.
	 */
	private boolean isModified = false;
	private String query = null;
	/**
	 * When false, setString, setDate and setDBDate drop a null value entirely, so that column is
	 * left out of the statement. The where setters never check this flag.
	 */
	private boolean nullAllow = true;
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public int getStatement_type() {
		return statement_type;
	}

	private QueryBuilderNew() {
	}

	public QueryBuilderNew(String tablename, int query_type, int db_type) {
        this.query_type = query_type;
        this.tablename = tablename;
        this.db_type=db_type;
    }

	public QueryBuilderNew(String tablename, int query_type, boolean nullAllow, int statement_type, int db_type) {
		this.statement_type=statement_type;
		this.query_type = query_type;
		this.tablename = tablename;
		this.nullAllow = nullAllow;
		this.db_type=db_type;
	}

	public QueryBuilderNew(String tablename, int query_type, boolean nullAllow, int db_type) {
		this.query_type = query_type;
		this.tablename = tablename;
		this.nullAllow = nullAllow;
		this.db_type=db_type;
	}

	
	/**
	 * The value is spliced into the SQL as written, unquoted, in both normal and prepared modes,
	 * and takes no bind parameter.
	 */
	public void setDBFunction(String columnname,String value){
		isModified=true;
		columnNames[index] = columnname;
		columnTypes[index] = DBFUNCTION_TYPE;
		values[index] = value;
		index++;
	}

	public void setString(String columnname, String value) {
		if (!nullAllow&&value==null)
			return;

		isModified = true;
		columnNames[index] = columnname;
		columnTypes[index] = STRING_TYPE;
		values[index] = value;
		index++;
	}

	public void setDate(String columnname, Object date) {
		if (!nullAllow&&date==null)
			return;

		isModified = true;

		columnNames[index] = columnname;
		values[index] = date;
		columnTypes[index] = DATE_TYPE;
		index++;
	}

	public void setInt(String columnname, int value) {
		isModified = true;
		columnNames[index] = columnname;
		columnTypes[index] = INT_TYPE;
		values[index] = value;
		index++;
	}


	public void setLong(String columnname, long value) {
		isModified = true;
		columnNames[index] = columnname;
		columnTypes[index] = LONG_TYPE;
		values[index] = value;
		index++;
	}

	/**
	 * Records the same DATE_TYPE entry as setDate, so both render and bind identically.
	 */
	public void setDBDate(String columnname, Object date) {
		if (!nullAllow&&date==null)
			return;

		isModified = true;

		columnNames[index] = columnname;
		values[index] = date;
		columnTypes[index] = DATE_TYPE;
		index++;
	}

	public void setDBFunction_WhereCondition(String columnname,String value){
		isModified=true;
		columnNames_w[index_w] = columnname;
		columnTypes_w[index_w] = DBFUNCTION_TYPE;
		values_w[index_w] = value;
		index_w++;
	}
	public void setString_WhereCondition(String columnname, String value) {
		isModified = true;
		columnNames_w[index_w] = columnname;
		columnTypes_w[index_w] = STRING_TYPE;
		values_w[index_w] = value;
		index_w++;
	}

	public void setDate_WhereCondition(String columnname, Object date) {
		isModified = true;

		columnNames_w[index_w] = columnname;
		columnTypes_w[index_w] = DATE_TYPE;
		values_w[index_w] = date;
		index_w++;
	}

	public void setInt_WhereCondition(String columnname, int value) {
		isModified = true;
		columnNames_w[index_w] = columnname;
		columnTypes_w[index_w] = INT_TYPE;
		values_w[index_w] = value;
		index_w++;
	}


	public void setLong_WhereCondition(String columnname, long value) {
		isModified = true;
		columnNames_w[index_w] = columnname;
		columnTypes_w[index_w] = LONG_TYPE;
		values_w[index_w] = value;
		index_w++;
	}

	/**
	 * Returns the SQL fragment for one value. In normal mode a null string or date comes back as
	 * null, which string concatenation writes as the keyword null. Ints and longs come back boxed
	 * and are written with toString, e.g. 42.
	 */
	private Object getValue(int type, Object value) {
		
		if (statement_type==QueryBuilderNew.STMT_PREPARED){
			if (type==DBFUNCTION_TYPE){
				return value;
			}
			return "?";
		}

		// string literals get their single quotes doubled (and backslashes escaped on MySQL) so the value cannot end the literal
		if (type == STRING_TYPE) {
			if (value!=null)
				return quoteLiteral(String.valueOf(value));
			else
				return value;
		} else if (type == DATE_TYPE) {
			if (value!=null){
				// A String date is quoted and handed to the database as written. A Date object is
				// formatted as yyyy-MM-dd HH:mm:ss and quoted, e.g. '2000-01-31 13:05:00'.
				if (value instanceof String){
					return quoteLiteral((String)value);
				}else
					return quoteLiteral(sdf.format((Date)value));
				}
		} else if (type == INT_TYPE) {
			return value;
		}else if (type == LONG_TYPE) {
            return value;
        }else if (type == DBFUNCTION_TYPE) {
            return value;
        }
		return null;
	}

	/**
	 * Doubles each single quote so the value stays inside the literal, e.g. O'Brien becomes
	 * 'O''Brien'. On MySQL each backslash is doubled as well, so a\b becomes 'a\\b'.
	 */
	private String quoteLiteral(String value) {
		String escaped = value;
		if (db_type == QueryBuilderNew.DB_MYSQL)
			escaped = escaped.replace("\\", "\\\\");
		return "'" + escaped.replace("'", "''") + "'";
	}

	/**
	 * Where conditions are added only for UPDATE and DELETE; INSERT ignores them. An UPDATE or
	 * DELETE with no where conditions has no WHERE clause and so applies to every row of the
	 * table.
	 */
	private String prepareQuery() {
		if (isModified) {
			if (query_type == INSERT_QUERY) {
				String query_cols = null;
				String query_values = "";
				
				if (index >0){
				 // The first entry is written without a leading comma and the loop from 1 prefixes
				 // the rest, e.g. columns a,b with strings x,y give INSERT INTO t (a,b) VALUES
				 // ('x','y').
				 query_cols = columnNames[0];
				 query_values += getValue(columnTypes[0], values[0]);
				}
				for(int i=1;i < index; i++){
				
					 query_cols += ","+columnNames[i];
					 query_values+=","+getValue(columnTypes[i], values[i]);
				}
				query = "INSERT INTO " + tablename + " (" + query_cols+ ") VALUES ("+query_values + ")";
			} else if (query_type == UPDATE_QUERY) {
				String set_text = null;
				if (index>0)
				 set_text = columnNames[0] + "=" + getValue(columnTypes[0], values[0]);
				
				for(int i=1;i < index; i++){
					set_text += "," + columnNames[i] + "=" + getValue(columnTypes[i], values[i]);
				}
				query = "UPDATE " + tablename + " SET " + set_text;
				if (index_w > 0){
					String where_text = columnNames_w[0] + "=" + getValue(columnTypes_w[0], values_w[0]);	
					for(int i=1;i<index_w;i++){
						where_text += " AND "+columnNames_w[i] + "=" + getValue(columnTypes_w[i], values_w[i]);
						}
					query=query+" WHERE "+where_text;
				}
			} else if (query_type == DELETE_QUERY) {
				query = "DELETE FROM " + tablename;
				if (index_w > 0){
					String where_text = columnNames_w[0] + "=" + getValue(columnTypes_w[0], values_w[0]);	
					for(int i=1;i<index_w;i++){
						where_text += " AND "+columnNames_w[i] + "=" + getValue(columnTypes_w[i], values_w[i]);
						}
					query=query+" WHERE "+where_text;
				}
			}
		}
		return query;
	}

	public String getQuery() {
		return prepareQuery();
	}

	/**
	 * Rebuilds the text whether or not isModified is set, then prepares and binds it. It relies on
	 * statement_type being STMT_PREPARED so that getValue emitted "?" markers. The
	 * ConnectionAdaptor is used when given, otherwise the plain Connection.
	 */
	public PreparedStatement getPreparedStatement(Connection connection,ConnectionAdaptor conn) throws SQLException {
		if (query_type == INSERT_QUERY) {
			String query_cols = null;
			String query_values = "";
			
			if (index >0){
			 query_cols = columnNames[0];
			 query_values += getValue(columnTypes[0], values[0]);
			}
			for(int i=1;i < index; i++){
			
				 query_cols += ","+columnNames[i];
				 query_values+=","+getValue(columnTypes[i], values[i]);
			}
			query = "INSERT INTO " + tablename + " (" + query_cols+ ") VALUES ("+query_values + ")";
		} else if (query_type == UPDATE_QUERY) {
			String set_text = null;
			if (index>0)
			 set_text = columnNames[0] + "=" + getValue(columnTypes[0], values[0]);
			
			for(int i=1;i < index; i++){
				set_text += "," + columnNames[i] + "=" + getValue(columnTypes[i], values[i]);
			}
			query = "UPDATE " + tablename + " SET " + set_text;
			if (index_w > 0){
				String where_text = columnNames_w[0] + "=" + getValue(columnTypes_w[0], values_w[0]);	
				for(int i=1;i<index_w;i++){
					where_text += " AND "+columnNames_w[i] + "=" + getValue(columnTypes_w[i], values_w[i]);
					}
				query=query+" WHERE "+where_text;
			}
		} else if (query_type == DELETE_QUERY) {
			query = "DELETE FROM " + tablename;
			if (index_w > 0){
				String where_text = columnNames_w[0] + "=" + getValue(columnTypes_w[0], values_w[0]);	
				for(int i=1;i<index_w;i++){
					where_text += " AND "+columnNames_w[i] + "=" + getValue(columnTypes_w[i], values_w[i]);
					}
				query=query+" WHERE "+where_text;
			}
		}
		
		PreparedStatement pstmt=null;
		if (conn!=null){
			pstmt=conn.prepareStatement(query);
		}else{
			pstmt=connection.prepareStatement(query);
		}
		// JDBC parameters are numbered from 1, and no advances only for entries that produced a
		// "?". For example, a string, a function and an int give VALUES (?,fn,?), bound as
		// parameters 1 and 2.
		int no=1;
		for (int i=0;i < index; i++){
			
			if (columnTypes[i] == STRING_TYPE)
				pstmt.setString(no++, (String)values[i]);
			else if (columnTypes[i] == DATE_TYPE){
				Object date=values[i];
				// A String date is bound as text for the database to convert. A Date is bound as a
				// Timestamp with the same millisecond value, so the time of day is kept. Null is
				// bound through setDate as SQL NULL.
				if (date!=null){
				  if (date instanceof String){
					  pstmt.setString(no++, (String)date);
				  }else{
					 Date d=(Date)date;
			         pstmt.setTimestamp(no++, new java.sql.Timestamp(d.getTime()));
				   }
				}else{
					pstmt.setDate(no++,null);
				}
			} else if (columnTypes[i] == INT_TYPE){
				// setInt stored an autoboxed Integer and setLong a Long, so these casts match the
				// entries those setters wrote.
				pstmt.setInt(no++, (Integer)values[i]);
			}else if (columnTypes[i] == LONG_TYPE){
				pstmt.setLong(no++, (Long)values[i]);
			}else if (columnTypes[i] == DBFUNCTION_TYPE){
				
			}
		}
		// Where entries are bound after all value entries, matching their position after SET in
		// the UPDATE text. Function entries in either loop bind nothing and leave no unchanged.
		for (int i=0;i < index_w; i++){
			
			if (columnTypes_w[i] == STRING_TYPE)
				pstmt.setString(no++, (String)values_w[i]);
			else if (columnTypes_w[i] == DATE_TYPE){

				Object date=values_w[i];
				if (date!=null){
				  if (date instanceof String){
					  pstmt.setString(no++, (String)date);
				  }else{
					 Date d=(Date)date;
			         pstmt.setTimestamp(no++, new java.sql.Timestamp(d.getTime()));
				   }
				}else{
					pstmt.setDate(no++,null);
				}

			} else if (columnTypes_w[i] == INT_TYPE){
				pstmt.setInt(no++, (Integer)values_w[i]);
			}else if (columnTypes_w[i] == LONG_TYPE){
				pstmt.setLong(no++, (Long)values_w[i]);
			}else if (columnTypes_w[i] == DBFUNCTION_TYPE){
				
			}
		}
		return pstmt;
	}

	
	/**
	 * Renders through getQuery, so it also refreshes the cached query text.
	 */
	public String toString() {
		return getQuery();
	}
}
