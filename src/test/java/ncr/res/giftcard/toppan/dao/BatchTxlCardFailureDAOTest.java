/*
 * Tests the failure store against the database named in the settings file. Requests go in with
 * storeRequest, come back through readUnsent and are closed with updateStore. Each test starts
 * from an emptied TXL_CARD_FAILURE table. Helpers backdate a row's createTime or read back its
 * state and centerStatus, so order, timeout and the recorded center reply are checked in the table
 * itself. The asserted ids assume that consecutive stores get consecutive ids, with the second row
 * at firstId + 1.
 */
package ncr.res.giftcard.toppan.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

import javax.xml.bind.JAXB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ncr.realgate.util.IoWriter;
import ncr.realgate.util.Snap;
import ncr.res.giftcard.toppan.model.Config;
import ncr.res.giftcard.toppan.model.Message;
import ncr.res.giftcard.toppan.model.MessageBuilder;
import ncr.res.giftcard.toppan.model.MessageBuilder.GiftCard;

public class BatchTxlCardFailureDAOTest {

	Config config = JAXB.unmarshal(new File("conf", Config.FILENAME), Config.class);

	DataBaseConnection dbc;

	BatchTxlCardFailureDAO dao;

	@Before
	public void open() throws SQLException {
		dbc = new DataBaseConnection(config);
		// The table is emptied first because the ordering and NO_RECORD checks count on only this
		// test's rows being present.
		dbc.getConnection().createStatement().executeUpdate("delete from TXL_CARD_FAILURE");
		dao = new BatchTxlCardFailureDAO(dbc, new IoWriter(config.getIowpath(), config.getMyServer()), new Snap(config.getSnappath()));
	}

	@After
	public void close() {
		dbc.close();
	}

	/**
	 * Builds a sales request for a fixed 39-digit track and an amount of 500. Only the slip number
	 * differs, so two requests can be told apart by their message text.
	 */
	Message request(String slip) {
		GiftCard card = new GiftCard("123456789012345678901234567890123456789", null, null, 500);
		return MessageBuilder.buildSales(config, false, "12", "3", slip, card, null);
	}

	/**
	 * Backdates a row by the given millis. This is how the tests control which row readUnsent
	 * picks first and whether a row has passed REVOCATION_TIMEOUT.
	 */
	void age(int id, long millis) throws SQLException {
		try (PreparedStatement ps = dbc.getConnection().prepareStatement("update TXL_CARD_FAILURE set createTime=? where id=?")) {
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - millis));
			ps.setInt(2, id);
			ps.executeUpdate();
		}
	}

	/**
	 * Returns the state and centerStatus columns as a two-element array. It assumes the row
	 * exists.
	 */
	Object[] row(int id) throws SQLException {
		try (PreparedStatement ps = dbc.getConnection().prepareStatement("select state, centerStatus from TXL_CARD_FAILURE where id=?")) {
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return new Object[] { rs.getInt(1), rs.getString(2) };
			}
		}
	}

	@Test
	public void storedRequestsComeBackOldestFirst() throws SQLException {
		Message first = request("1001");
		Message second = request("1002");
		Message read = new Message();
		dao.storeRequest(first);
		// readUnsent fills read from the stored row and returns that row's id.
		int firstId = dao.readUnsent(read);
		assertEquals(first.getMessage(), read.getMessage());
		dao.storeRequest(second);
		// stored later, but made older: it now comes first
		age(firstId + 1, 60 * 60 * 1000);
		assertEquals(firstId + 1, dao.readUnsent(read));
		assertEquals(second.getMessage(), read.getMessage());
		// The stored text comes back at the full 368-character request length.
		assertEquals(368, read.toByteString().length());
		// Reading a row leaves it as it was: state is still 0 and centerStatus is still null.
		assertEquals(Arrays.asList(0, null), Arrays.asList(row(firstId + 1)));
	}

	@Test
	public void rowsOverFiveHoursOldTimeOutAndNoRecordLeavesTheMessage() throws SQLException {
		dao.storeRequest(request("2001"));
		int oldId = dao.readUnsent(new Message());
		// Aged one minute past REVOCATION_TIMEOUT.
		age(oldId, BatchTxlCardFailureDAO.REVOCATION_TIMEOUT + 60 * 1000);
		dao.storeRequest(request("2002"));

		// readUnsent skips the expired row and returns the fresh one. The next assertion shows
		// that the skipped row was marked TIMEOUT with no center status.
		assertEquals(oldId + 1, dao.readUnsent(new Message()));
		assertEquals(Arrays.asList(ITxlCardFailureDAO.TIMEOUT, null), Arrays.asList(row(oldId)));

		// Once every row has expired, readUnsent returns NO_RECORD and leaves the passed Message
		// unchanged, so a caller must check the return value before using the message.
		age(oldId + 1, BatchTxlCardFailureDAO.REVOCATION_TIMEOUT + 60 * 1000);
		Message untouched = request("9999");
		String before = untouched.getMessage();
		assertEquals(ITxlCardFailureDAO.NO_RECORD, dao.readUnsent(untouched));
		assertEquals(before, untouched.getMessage());
		assertEquals(ITxlCardFailureDAO.TIMEOUT, row(oldId + 1)[0]);
	}

	@Test
	public void updateStoreRecordsTheCenterStatusOnlyWhenSent() throws SQLException {
		dao.storeRequest(request("3001"));
		dao.storeRequest(request("3002"));
		int sentId = dao.readUnsent(new Message());
		byte[] reply = request("3001").toByteString().getBytes();
		// The reply is a copy of a request with bytes 304 to 311 overwritten. updateStore with
		// SENT stores those 8 characters, the error code followed by the sub error code, as
		// centerStatus.
		System.arraycopy("E0112345".getBytes(), 0, reply, 304, 8);
		dao.updateStore(sentId, ITxlCardFailureDAO.SENT, new Message(reply));
		assertEquals(Arrays.asList(ITxlCardFailureDAO.SENT, "E0112345"), Arrays.asList(row(sentId)));

		// The SENT row is no longer returned, so this read picks the other row.
		int timeoutId = dao.readUnsent(new Message());
		assertNotEquals(sentId, timeoutId);
		// With TIMEOUT and a null reply, the row gets the state but no center status.
		dao.updateStore(timeoutId, ITxlCardFailureDAO.TIMEOUT, null);
		assertEquals(Arrays.asList(ITxlCardFailureDAO.TIMEOUT, null), Arrays.asList(row(timeoutId)));
		// With both rows closed, nothing remains unsent.
		assertEquals(ITxlCardFailureDAO.NO_RECORD, dao.readUnsent(new Message()));
	}
}
