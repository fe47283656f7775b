/*
 * Opens a JDBC connection to PostgreSQL using the driver class, url, user and password read from
 * ConfigUtil, with the constants below passed as the fallback defaults.
 */
package com.dorribex.spark.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgreMgr {
	private static final Logger logger = LoggerFactory.getLogger(PostgreMgr.class);
    /**
     * 建立与数据库的连接
     * @return  返回数据库连接 Connection
     */
    public static Connection getConn() {
    	// Each lookup passes its matching constant as the default before unwrapping the result
    	// with get().
    	String driverclass = ConfigUtil.getString("db.default.driver", POSTGRE_DRIVERCLASS).get();
        String url = ConfigUtil.getString("db.default.url", POSTGRE_URL).get();
        String username = ConfigUtil.getString("db.default.user", POSTGRE_USERNAME).get();
        String password = ConfigUtil.getString("db.default.password", POSTGRE_PASSWORD).get();       
        Connection conn = null;
        try {
            // Loads the driver class so it can register itself with DriverManager before the
            // connection is requested.
            Class.forName(driverclass);
            conn = DriverManager.getConnection(url, username, password);
        }
        catch (ClassNotFoundException ex) {
			logger.error("postgresql connect classnotfound error="+ex.getMessage());            
        } catch (SQLException ex) {
        	logger.error("postgresql connect sqlexception error="+ex.getMessage());
        }
       
        // Both failure types are only logged, so the result is null on failure and callers must
        // check it.
        return conn;
    } 
    
 	/**
 	 * These compile-time constants are usable in getConn even though they are declared after it.
 	 */
 	private static final String POSTGRE_DRIVERCLASS = "org.postgresql.Driver";  
	private static final String POSTGRE_URL  = "jdbc:postgresql://192.168.35.181:5432/devnetwatch";
	private static final String POSTGRE_USERNAME = "app_user";	
	private static final String POSTGRE_PASSWORD = "<db-password>";

}
