package pyro.common.db;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

import pyro.common.util.PyroLogger;

/**
 * DataSourceConfiguration class has been implemented to get all the database info like  dbIP,dbPort,dbDataSrcName,dbDriverName,dbConnStr,dbUserName,dbPassword 
 * from the configuration object
 */
public class DataSourceConfiguration {
	
	private String dbIP;
	private String dbPort;
	private String dbDataSrcName;
	private String dbDriverName;
	private String dbConnStr;
	private String dbUsername;
	private String dbPassword;
	private int maxconnections=1;
	private static PyroLogger log = PyroLogger.getLogger(DataSourceConfiguration.class);
	/**
    * This constructor loads the DataSourceConfiguration for the given tag from the configuration file
    * @param	parentTag is argument of type String
    * @param	configFile is argument of type String
    */
	public DataSourceConfiguration(String parentTag, String configFile) {
		System.out.println("in datasourceconfiguration file"+configFile);
		String ipKey  		  = parentTag + ".ip"; 
		String portKey  	  = parentTag + ".port"; 
		String dsnKey		  = parentTag + ".name";
		String driverKey	  = parentTag + ".driver";
		String connStrKey	  = parentTag + ".connection-string";
		String usrKey		  = parentTag + ".username";
		String pwdKey		  = parentTag + ".password";
		String maxconnectionsKey = parentTag + ".maxconnections";

		Configuration configuration = null;
		try {

			// The catch below drops any exception, leaving configuration null.
			configuration = loadConfiguration(configFile);
		   
		} catch (Exception ex) {
		}
	   
	    //If configuration object contains data then retreive information for database from this object
		if(configuration != null) {
			System.out.println("CONFIGURATION UIS " + configuration.toString());
			this.dbIP			= configuration.getString(ipKey);
			this.dbPort			= configuration.getString(portKey);
			this.dbDataSrcName	= configuration.getString(dsnKey);
			this.dbDriverName	= configuration.getString(driverKey);
			this.dbConnStr	    = configuration.getString(connStrKey);
			this.dbUsername		= configuration.getString(usrKey);
			this.dbPassword		= configuration.getString(pwdKey);
			String maxconnections_str = configuration.getString(maxconnectionsKey);
			// This is outside the try. A missing or non-numeric maxconnections key makes parseInt
			// throw NumberFormatException out of the constructor.
			this.maxconnections = Integer.parseInt(maxconnections_str);
			
			log.info("DATBASE DATASOURCE IS-> " + this.dbDataSrcName);
			log.info("DATBASE DATASOURCE IS-> " + this.dbDriverName );
			log.info("DATBASE IP IS        -> " + this.dbIP);
			log.info("DATBASE PORT IS      -> " + this.dbPort);
			log.info("DATBASE USERNAME IS  -> " + this.dbUsername);
			log.info("DATBASE PASSWORD IS  -> " + "********");
			log.info("DATBASE CONNSTRING IS-> " + this.dbConnStr);
			log.info("DATBASE MAXCONNECTIONS IS-> " + this.maxconnections);
			log.info("DataSource Loaded Successfully ");
		}
	}
	
	/**
	 * Loads the XML configuration file; returns null if it cannot be loaded.
	 * @param filename
	 * @throws NoClassDefFoundError
	 */
	private Configuration loadConfiguration( String filename ) throws  NoClassDefFoundError
    {
        XMLConfiguration config = null;
		try {
			config = new XMLConfiguration(filename);
		} catch (ConfigurationException ce) {
			ce.printStackTrace();
			return null;
		}

		return config;
    }

	/**
	 * getIP() will return string ip
	 */
	public String getIP() {
		return dbIP;
	}
	 /**
	  * getPort() will return string port number
	  */
	public String getPort() {
		return dbPort;	
	}
	/**
	  * getDataSourceName() will return string datasource name
	  */
	public String getDataSourceName() {
		return dbDataSrcName;	
	}
	 /**
	  * getDriverName() will return string driver name
	  */
	public String getDriverName() {
		return dbDriverName;
	}
	 /**
	  * getConnectionString() will return string connectionstring information
	  */
	public String getConnectionString() {
		return dbConnStr;
	}
	
	 /**
	  * getUsername() will return string username value
	  */
	public String getUsername() {
		return dbUsername;
	}
	 /**
	  * getPassword() will return string password value
	  */
	public String getPassword() {
		return dbPassword;
	}
    /**
     * Returns 1 when no configuration was loaded.
     */
    public int getMaxConnections() {
        return maxconnections;
    }
}
