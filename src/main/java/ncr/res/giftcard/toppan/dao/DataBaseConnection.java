/*
 * Holds the single JDBC connection the DAO works on. It either opens that connection from config
 * with retries or wraps one passed in.
 */
package ncr.res.giftcard.toppan.dao;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import ncr.res.giftcard.toppan.model.Config;

public class DataBaseConnection implements Closeable {

	static final int DATABASE_RECONNECTION_TIMES = 3;

	static final int DATABASE_RECONNECTION_INTERVAL = 3000;

	Connection connection;

	public DataBaseConnection(Config config) throws SQLException {
		try {
			Class.forName(config.getDriver());
		} catch (Exception e) {
		}
		// Makes up to four attempts (i runs from 0 to 3), with a 3000 ms pause after each of the
		// first three failures. The fourth failure is rethrown. A driver class that fails to load
		// is ignored above.
		for (int i = 0; i <= DATABASE_RECONNECTION_TIMES; i++) {
			try {
				this.connection = DriverManager.getConnection(config.getJdbc(), config.getUser(), config.getPassword());
				break;
			} catch (SQLException e) {
				if (i == DATABASE_RECONNECTION_TIMES)
					throw e;
				try {
					Thread.sleep(DATABASE_RECONNECTION_INTERVAL);
				} catch (Exception e1) {
				}
			}
		}
	}

	public DataBaseConnection(Connection conn) {
		this.connection = conn;
	}

	@Override
	public void close() {
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (Exception e) {
			}
			// After close, getConnection returns null, and a second close does nothing.
			this.connection = null;
		}
	}

	public Connection getConnection() {
		return this.connection;
	}
}
