/*
 * Builds a commons-dbcp BasicDataSource pool per configuration tag and caches one instance per
 * tag. init splits a comma-separated tag list and loads a DataSourceConfiguration for each tag
 * from the XML file into a static map. getDataSource then builds a DataSourceX from that
 * configuration on first request and stores it in a shared map for later calls. init must run
 * before getDataSource, since map_configs stays null until then.
 */
package pyro.common.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp.BasicDataSource;

import pyro.common.util.PyroLogger;

public class DataSourceX implements DataSource {
	private String connectionstring;
	private String username;
	private String password;
	private String drivername;
	private int max_connections = 1;
	private BasicDataSource ds;
	
	private static HashMap<String, DataSourceConfiguration> map_configs;
	private static ConcurrentHashMap<String, DataSourceX> map_datasources = new ConcurrentHashMap<String, DataSourceX>();
	private static PyroLogger log = PyroLogger.getLogger(DataSourceX.class);

    public static void init(String tags, String configFile) {
		// Trimming applies only to the whole string, so "a, b" yields the tags "a" and " b",
		// keeping the leading space in the second tag.
		tags = tags.trim();
	    map_configs = new HashMap<String, DataSourceConfiguration>();  
	    String tags_arr[] = tags.split(",");
	    DataSourceConfiguration dsc = null;
	    for (int i = 0; i < tags_arr.length; i++) {
	    	dsc = new DataSourceConfiguration(tags_arr[i], configFile);
	    	map_configs.put(tags_arr[i], dsc);
	    }
    }
	
	public DataSourceX(DataSourceConfiguration config) throws ClassNotFoundException {
    	this.connectionstring = config.getConnectionString();
		this.username = config.getUsername();
		this.password = config.getPassword();
		this.drivername = config.getDriverName();
		this.max_connections = config.getMaxConnections();
		createConnectionPooling();
	}
    
    public static DataSourceX getDataSource(String data_source_tag) {
    	if (!map_datasources.containsKey(data_source_tag)) {
    		DataSourceConfiguration dsc = map_configs.get(data_source_tag);
    		DataSourceX data_source = null;
			try {
				data_source = new DataSourceX(dsc);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			map_datasources.put(data_source_tag, data_source);
			return data_source;
    	}
    	return map_datasources.get(data_source_tag);
    }
	
	private void createConnectionPooling() {
		ds = new BasicDataSource();
		ds.setDriverClassName(drivername);
		ds.setUrl(connectionstring);
		ds.setUsername(username);
		ds.setPassword(password);
		// Caps borrowed connections at the configured maxconnections, which stays 1 when the
		// configuration file failed to load.
		ds.setMaxActive(max_connections);
	}
	   
	public Connection getConnection() throws SQLException  {
		return ds.getConnection();
	} 

	/**
	 * ConnectionAdaptor uses this same count as its number of connection attempts per retry round.
	 */
	public int getMaxConnections() {
		return max_connections;
	}
}
