package pyro.common.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp.datasources.SharedPoolDataSource;

import pyro.common.util.PyroLogger;

/**
 * 
 * DataSource is the database connectivity class. 
 * It is used for getting database information from configuration object and creating the database connection
 * with the information and configuration object passed on.
 */

public class DefaultDataSource implements DataSource {

    private Connection connection = null;
    private String connectionstring;
    private String username;
    private String password;
    private String drivername;
    private SharedPoolDataSource mySharedPoolDataSource;
    /**
     * -1 marks instances built from connection strings, which create no pool. getConnection then
     * goes through DriverManager.
     */
    private int myMaxActiveConnections = -1;
    /**
     * Counts pool fetches across all instances and is never decremented.
     */
    private static int numberOfConnections = 0;

    /**
     * Static, so it is shared by every instance. init sets it, and the config-only constructor
     * reads it as the pool size when the instance is built.
     */
    private static int max_connections = 1;

    private static HashMap<String, DataSourceConfiguration> map_configs;
    private static ConcurrentHashMap<String, DefaultDataSource> map_datasources = new ConcurrentHashMap<String, DefaultDataSource>();
    private static PyroLogger log = PyroLogger.getLogger(DefaultDataSource.class);

    /**
     * This method takes tags & loads the configuration for each of them.
     * It also registers a shutdown hook that closes all data sources.
     * @param tags
     * @param configFile
     * @param d_max_connections
     */
    public static void init(String tags, String configFile, int d_max_connections) {
        // Set before any pool is built, because getDataSource sizes new pools from it. Each call
        // to init registers another shutdown hook.
        max_connections = d_max_connections;
        tags = tags.trim();
        map_configs = new HashMap<String, DataSourceConfiguration>();
        String tags_arr[] = tags.split(",");
        DataSourceConfiguration dsc = null;
        for (int i = 0; i < tags_arr.length; i++) {
            dsc = new DataSourceConfiguration(tags_arr[i], configFile);
            map_configs.put(tags_arr[i], dsc);
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                close();
            }
        });
    }

    /**
     * Closes the pools of cached data sources only. Instances removed by reconnectDataSource or
     * built directly are not reached.
     */
    public static void close() {
        Collection<DefaultDataSource> all = map_datasources.values();
        for(DefaultDataSource dataSource: all) {
             dataSource.closeDatasource();
        }
    }
    /**
    * This method closes the connection pool of this data source.
    */
    public void closeDatasource() {
        try {
            System.out.println("  Closing all datasource... " );
            mySharedPoolDataSource.close();
        } catch(Exception e) {
            e.printStackTrace();            
        }
    }
    
    /**
     * 
     * @param IP
     * @param Port
     * @param DataSourceName
     * @param DataSourceType
     * @param Username
     * @param Password
     * @throws ClassNotFoundException
     */
    public DefaultDataSource(String IP, String Port, String DataSourceName, String DataSourceType, String Username, String Password) throws ClassNotFoundException {
        this.connection = null;
        this.connectionstring = prepareConnectionString(IP, Port, DataSourceName, DataSourceType);
        this.username = Username;
        this.password = Password;
        registerDriver(DataSourceType);
    }

    /**
     * This constructor takes the connectionstring,datasourcetype,username and password as arguments and calls the registerDriver method.
     * @param ConnectionString
     * @param DataSourceType
     * @param Username
     * @param Password
     * @exception	ClassNotFoundException
     */
    public DefaultDataSource(String ConnectionString, String DataSourceType, String Username, String Password) throws ClassNotFoundException {
        this.connection = null;
        this.connectionstring = ConnectionString;
        this.username = Username;
        this.password = Password;
        registerDriver(DataSourceType);
    }

    /**
     * This Constructor takes DataSourceConfiguration as an argument, prepares the connection string if none is configured
     * and creates the connection pool.
     * @param config
     * @exception	ClassNotFoundException
     */
    public DefaultDataSource(DataSourceConfiguration config) throws ClassNotFoundException {
        this.connection = null;
        this.connectionstring = config.getConnectionString();
        if (this.connectionstring == null)
            this.connectionstring = prepareConnectionString(config.getIP(), config.getPort(), config.getDataSourceName(), config.getDriverName());
        this.username = config.getUsername();
        this.password = config.getPassword();
        this.drivername = config.getDriverName();
        createConnectionPooling();
    }

    private void createConnectionPooling() {
        mySharedPoolDataSource = new SharedPoolDataSource();
        DriverAdapterCPDS driverAdapterCPDS = new DriverAdapterCPDS();
        try {
            // A missing driver class is ignored here, while the sized variant prints it.
            driverAdapterCPDS.setDriver(drivername);
        } catch (ClassNotFoundException e) {
        }
        driverAdapterCPDS.setUrl(connectionstring);
        driverAdapterCPDS.setUser(username);
        driverAdapterCPDS.setPassword(password);
        mySharedPoolDataSource.setConnectionPoolDataSource(driverAdapterCPDS);
        // Copies the static value at this moment, so a later init does not resize this pool.
        myMaxActiveConnections = max_connections;
        mySharedPoolDataSource.setMaxActive(myMaxActiveConnections);
    }

    /**
     * @param config
     * @param maxActiveConnections
     * @throws ClassNotFoundException
     */
    public DefaultDataSource(DataSourceConfiguration config, int maxActiveConnections) throws ClassNotFoundException {
        // The pool object is created here because createConnectionPooling(int), unlike the no-arg
        // version, only configures it. The limit is independent of the static max_connections.
        this.myMaxActiveConnections = maxActiveConnections;
        this.mySharedPoolDataSource = new SharedPoolDataSource();
        this.connection = null;
        this.connectionstring = config.getConnectionString();
        if (this.connectionstring == null)
            this.connectionstring = prepareConnectionString(config.getIP(), config.getPort(), config.getDataSourceName(), config.getDriverName());
        this.username = config.getUsername();
        this.password = config.getPassword();
        this.drivername = config.getDriverName();
        createConnectionPooling(maxActiveConnections);
    }

    private void createConnectionPooling(int maxActiveConnections) {
        DriverAdapterCPDS driverAdapterCPDS = new DriverAdapterCPDS();
        try {
            driverAdapterCPDS.setDriver(drivername);
        } catch (ClassNotFoundException exp) {
            exp.printStackTrace();
        }
        driverAdapterCPDS.setUrl(connectionstring);
        driverAdapterCPDS.setUser(username);
        driverAdapterCPDS.setPassword(password);
        mySharedPoolDataSource.setConnectionPoolDataSource(driverAdapterCPDS);
        mySharedPoolDataSource.setMaxActive(maxActiveConnections);
    }

    /**
     * Same caching as DataSourceX: the tag must come from init, and a failed construction caches
     * null.
     */
    public static DefaultDataSource getDataSource(String data_source_tag) {
        if (!map_datasources.containsKey(data_source_tag)) {
            DataSourceConfiguration dsc = map_configs.get(data_source_tag);
            DefaultDataSource data_source = null;
            try {
                data_source = new DefaultDataSource(dsc);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            map_datasources.put(data_source_tag, data_source);
            return data_source;
        }
        return map_datasources.get(data_source_tag);
    }

    /** 
     * This method creates connection class object and returns the same for use.
     * @return Connection
     * @throws SQLException
     */
    public Connection getConnection() throws SQLException {
        try {
            if (connection == null || connection.isClosed())
                if (this.myMaxActiveConnections == -1) {
                    this.connection = DriverManager.getConnection(this.connectionstring, this.username, this.password);
                } else {
                    this.connection = mySharedPoolDataSource.getConnection();
                    numberOfConnections++;
                }
        } catch (SQLException se) {
            connection = null;
            throw se;
        }
        return this.connection;
    }
    
    /**
    * This method has been implemented in case connection is lost to database due to any reason like network failure or 
    * DB performance failure.
    * This method is running in while loop and will return when connection is up and running.
    * It sleeps 10 seconds between retries.
    */
    public Connection retryConnection(Connection conn){
    	Connection newConn = null;
        if(conn != null){
        	try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}        	
        }	
    	while(true){
    		try {
    			newConn = this.checkConnection();
    			try{
    				Thread.sleep(10000);
    			}catch (InterruptedException e) {
					e.printStackTrace();
				}
    			break;
			} catch (SQLException e) {
                try{
                    Thread.sleep(10000);
                }catch (InterruptedException e1) {
                    e.printStackTrace();
                }
				e.printStackTrace();
			} 
    	}
    	return newConn;
    }
    
    /**
    * This method searches the message text for 'Connec' or 'sock'
    */
    public boolean isConnectionClosed(String message){
        // Matched case-sensitively anywhere in the message.
        if(message.contains("Connec")|| message.contains("sock")){
        	return true;
        }else{
        	return false;
        }
    }
    
    /**
    * This method checks integer value sql error code for 0 and returns true
    * 
    */
    public boolean isConnectionClosed(int errorCode){
    	log.info(" error Code :: " + errorCode);
      if(errorCode == 0){
        	return true;
        }else{
        	return false;
        }
    }
    
    /**
     * This methods closes the open sql connection
     */
    public void closeConnection(){
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException se) {
        }
    }
    
    /**
     * This method will remove existing database pool and create the new one if connection is lost.
     * It is very useful when connection becomes invalid due long idle period of running the application
     * @param DBTag
     * @return
     */
    public static DefaultDataSource reconnectDataSource(String DBTag) {
       
        map_datasources.remove(DBTag);
        
        return getDataSource(DBTag);
    }
    
    /**
     * Rebuilds the pool only when the cached connection is null or closed. The rebuild uses
     * createConnectionPooling(), so the pool size reverts to the static max_connections even for
     * instances given an explicit limit.
     */
    private Connection checkConnection() throws SQLException {
    	Connection newConn = null;   
        try {
            if (connection == null || connection.isClosed()) {
                try {
                    this.mySharedPoolDataSource.close();
                    this.mySharedPoolDataSource = null;
                    createConnectionPooling();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                newConn = this.mySharedPoolDataSource.getConnection();
                log.info(" Datbase Connection Done.");
            }
        } catch (SQLException se) {
                newConn = null;
                throw se;
        }
        return newConn;
    }
    
    public Connection getNewConnection() throws SQLException{
        try {
            return this.mySharedPoolDataSource.getConnection();
        } catch (SQLException e) {
        	e.printStackTrace();
            // The new exception carries no message, SQL state or cause, so isConnectionClosed
            // cannot classify it.
            throw new SQLException();
        }       
    }
    
    /**
     * This method returns a connection whether
     * it is initialised or not
     * this can be used to get a new connection and execute queries with a new thread without impacting
     * original connection
     * @return
     * @throws SQLException
     */
    public Connection getConnectionFromPool() throws SQLException {
        Connection connection=null;
        try {
            connection = this.mySharedPoolDataSource.getConnection();
        } catch (SQLException se) {
        	log.severe("Exception in DataSource getConnectionFromPool..");
            connection = null;
            throw se;
        }
        return connection;
    }

    /** 
    * This method is used for registering the driver by passing the driver name
    * @param _driverName
    * @exception	ClassNotFoundException
    */
    private void registerDriver(String _driverName) throws ClassNotFoundException {
        // Loading the class lets a JDBC driver register itself with DriverManager.
        Class.forName(_driverName);
    }


    /**
     * This method prepares the connection string for use by adaptor.
     * The format used is jdbc:odbc:<DataSourceName>.
     * And this is returned back to calling method.
     * @param IP
     * @param Port
     * @param DataSourceName
     * @param DataSourceType
     * @return String connStr
     */
    private String prepareConnectionString(String IP, String Port, String DataSourceName, String DataSourceType) {
        StringBuffer connStr = new StringBuffer();
        connStr.append("jdbc:odbc:");
        connStr.append(DataSourceName);

        return connStr.toString();
    }

    public static void main(String[] args) {
        try {
            DefaultDataSource.getDataSource("inroam").getConnection();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the static value, not this instance's myMaxActiveConnections.
     */
    public int getMaxConnections() {
        return max_connections;
    }
}
