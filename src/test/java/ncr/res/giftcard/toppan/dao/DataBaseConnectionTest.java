/*
 * Checks that DataBaseConnection opens the database named in the settings, and that it gives up
 * with SQLException after retrying when nothing answers.
 */
package ncr.res.giftcard.toppan.dao;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.SQLException;

import javax.xml.bind.JAXB;

import org.junit.Test;

import ncr.res.giftcard.toppan.model.Config;

public class DataBaseConnectionTest {

	Config config = JAXB.unmarshal(new File("conf", Config.FILENAME), Config.class);

	@Test
	public void opensTheDatabaseOfTheSettings() throws SQLException {
		try (DataBaseConnection dbc = new DataBaseConnection(config)) {
			assertTrue(dbc.getConnection().isValid(1));
			dbc.getConnection().createStatement().executeQuery("select count(*) from TXL_CARD_FAILURE").close();
		}
	}

	@Test
	public void throwsAfterFourAttemptsWhenNothingAnswers() {
		// No H2 server listens on port 1 of localhost, so every attempt fails.
		config.setJdbc("jdbc:h2:tcp://localhost:1/nothing");
		long start = System.currentTimeMillis();
		try {
			new DataBaseConnection(config);
			fail("connected to nothing");
		} catch (SQLException e) {
			long waited = System.currentTimeMillis() - start;
			// Four attempts with a pause between each make three intervals, the least time the
			// constructor can have waited before throwing.
			assertTrue("waited " + waited, waited >= 3 * DataBaseConnection.DATABASE_RECONNECTION_INTERVAL);
		}
	}
}
