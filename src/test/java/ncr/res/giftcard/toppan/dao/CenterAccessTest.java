package ncr.res.giftcard.toppan.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;

import javax.xml.bind.JAXB;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import center.GiftCenter;
import ncr.realgate.util.IoWriter;
import ncr.realgate.util.Snap;
import ncr.res.giftcard.toppan.helper.ToppanLogger;
import ncr.res.giftcard.toppan.model.Config;
import ncr.res.giftcard.toppan.model.Message;
import ncr.res.giftcard.toppan.model.MessageBuilder;
import ncr.res.giftcard.toppan.model.MessageBuilder.GiftCard;

public class CenterAccessTest {

	static GiftCenter center;

	Config config = JAXB.unmarshal(new File("conf", Config.FILENAME), Config.class);

	DataBaseConnection dbc;

	BatchTxlCardFailureDAO dao;

	CenterAccess access;

	@BeforeClass
	public static void startCenter() throws IOException {
		// Port 0 lets the system choose a free port, which is read back with getPort.
		center = new GiftCenter(0);
		// serve blocks while accepting connections, so it runs on its own thread. Closing the
		// server socket in stopCenter ends it.
		new Thread(center::serve).start();
	}

	@AfterClass
	public static void stopCenter() throws IOException {
		center.close();
	}

	@Before
	public void open() throws SQLException {
		// JUnit creates a new instance for each test, so config is read again and the port must be
		// set every time.
		config.setServerPort(center.getPort());
		dbc = new DataBaseConnection(config);
		dbc.getConnection().createStatement().executeUpdate("delete from TXL_CARD_FAILURE");
		dao = new BatchTxlCardFailureDAO(dbc, new IoWriter(config.getIowpath(), config.getMyServer()), new Snap(config.getSnappath()));
		access = new CenterAccess(config, dao);
	}

	@After
	public void close() {
		access.close();
		dbc.close();
	}

	/**
	 * Zero-pads the track number to 39 digits, e.g. "1" becomes 38 zeros followed by 1.
	 * originalTxId is the slip number that a cancel refers to.
	 */
	static GiftCard card(String track, long amount, String originalTxId) {
		return new GiftCard(String.format("%039d", Long.parseLong(track)), null, null, amount, originalTxId);
	}

	static void assertReply(String error, String prior, String current, Message reply) {
		assertEquals("1", reply.getType());
		assertEquals(Arrays.asList(error, "00000", prior, current),
				Arrays.asList(reply.getErrorCode(), reply.getSubErrorCode(), reply.getPriorAmount(), reply.getCurrentAmount()));
	}

	@Test
	public void activateChargeSalesInquiryAndCancel() {
		// Traced balance: activation leaves 0 and the charge raises it to 1000. The sale of 300
		// lowers it to 700. The 800 sale exceeds 700, so it gets 103 and the balance stays 700.
		// The query reports 700 on both sides, and cancelling slip 13 adds the 300 back, from 700
		// to 1000.
		assertReply("000", "00000000", "00000000", access.send(MessageBuilder.buildActivate(config, false, "12", "3", "11", card("1", 0, null), null)));
		assertReply("000", "00000000", "00001000", access.send(MessageBuilder.buildCharge(config, false, "12", "3", "12", card("1", 1000, null), true, null)));
		assertReply("000", "00001000", "00000700", access.send(MessageBuilder.buildSales(config, false, "12", "3", "13", card("1", 300, null), null)));
		assertReply("103", "00000700", "00000700", access.send(MessageBuilder.buildSales(config, false, "12", "3", "14", card("1", 800, null), null)));
		assertReply("000", "00000700", "00000700", access.send(MessageBuilder.buildQuery(config, false, "12", "3", "15", card("1", 0, null), null)));
		Message cancel = access.send(MessageBuilder.buildCancel(config, false, "12", "3", "16", card("1", 300, "13"), null));
		assertEquals("2005", cancel.getCode());
		assertReply("000", "00000700", "00001000", cancel);
	}

	@Test
	public void everyRequestAndReplyLandsInTheTrafficLog() throws IOException {
		Message request = MessageBuilder.buildQuery(config, false, "12", "3", "21", card("2", 0, null), null);
		Message reply = access.send(request);
		// The traffic log is read from CAP_GIFT.txt under the iowpath setting.
		String log = new String(Files.readAllBytes(new File(config.getIowpath(), "CAP_GIFT.txt").toPath()), StandardCharsets.UTF_8);
		// Each entry holds the direction, a 23-character timestamp, and terminal/store/slip each
		// padded to four digits, here 0003/0012/0021. The whole message follows in brackets, then
		// CRLF. (?s) lets .* span lines.
		assertTrue(log.matches("(?s).*OUT [0-9/: ]{23} 0003/0012/0021 \\[" + request.toByteString() + "\\]\r\n.*"));
		assertTrue(log.matches("(?s).*IN  [0-9/: ]{23} 0003/0012/0021 \\[" + reply.toByteString() + "\\]\r\n.*"));
	}

	@Test
	public void anUnreachableCenterFailsAfterItsRetries() throws IOException, SQLException {
		// Opening and then closing a socket on port 0 gives a port with nothing listening, so
		// connections are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			config.setServerPort(closed.getLocalPort());
		}
		// A retry limit of 1 and a 10 ms interval keep the failing send short.
		config.setConnectionRetryOver(1);
		config.setConnectionRetryInterval(10);
		access = new CenterAccess(config, dao);
		Message request = MessageBuilder.buildSales(config, false, "12", "3", "31", card("3", 100, null), null);
		try {
			access.send(request);
			fail("sent to a closed port");
		} catch (CenterAccess.ConnectionException e) {
			// The message names the address and then the store, terminal and slip. The IOW.txt
			// line repeats it with the line break folded to a space and adds where the snap went.
			assertEquals("can't connect to:" + access.address + "\nS:0012 T:0003 Tx:0031", e.getMessage());
		}
		String errors = new String(Files.readAllBytes(new File(config.getIowpath(), "IOW.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(errors.contains("POS1 CARDCNTR E0 can't connect to:" + access.address + " S:0012 T:0003 Tx:0031 snap:"));

		// cancel against an unreachable center returns null instead of throwing. Neither the
		// failed send nor the failed cancel leaves a row for readUnsent.
		assertNull(access.cancel(request));
		assertEquals(ITxlCardFailureDAO.NO_RECORD, dao.readUnsent(new Message()));

		// a store code left-aligned in an 8-character field, "1" after trimming, fails the same way
		Message shortStore = MessageBuilder.buildSales(config, false, "1       ", "3", "32", card("3", 100, null), null);
		assertNull(access.cancel(shortStore));
	}

	@Test
	public void aReplyIsReadWholeAndAClosedConnectionGivesNone() throws Exception {
		// A bare server socket stands in for the center, so the test controls how the reply bytes
		// arrive.
		try (ServerSocket server = new ServerSocket(0)) {
			config.setServerPort(server.getLocalPort());
			access = new CenterAccess(config, dao);
			// echoes the first request in two segments, then closes after reading the second
			new Thread(() -> {
				try (Socket s = server.accept()) {
					byte[] buff = new byte[368];
					DataInputStream in = new DataInputStream(s.getInputStream());
					in.readFully(buff);
					// The echo is split with a pause, so send must keep reading until all 368
					// bytes are in, not stop after the first 100.
					s.getOutputStream().write(buff, 0, 100);
					Thread.sleep(200);
					s.getOutputStream().write(buff, 100, 268);
					// The second request is read and the socket is then closed without a reply, so
					// the second send returns null.
					in.readFully(buff);
				} catch (Exception e) {
				}
			}).start();
			Message request = MessageBuilder.buildQuery(config, false, "12", "3", "61", card("6", 0, null), null);
			// The fake server returns the request unchanged, so the reply text equals the request
			// text.
			assertEquals(request.getMessage(), access.send(request).getMessage());
			assertNull(access.send(MessageBuilder.buildQuery(config, false, "12", "3", "62", card("6", 0, null), null)));
		}
	}

	@Test
	public void aTrafficLogThatCannotOpenDoesNotStopTheSend() throws IOException {
		// The logger instance is closed and iowpath is pointed at a folder that does not exist, so
		// the traffic log cannot be opened. The send must still get the normal reply.
		ToppanLogger.closeInstance();
		config.setIowpath("target/no-such-folder");
		access = new CenterAccess(config, dao);
		assertReply("000", "00000000", "00000000", access.send(MessageBuilder.buildActivate(config, false, "12", "3", "71", card("7", 0, null), null)));
	}

	@Test
	public void aRequestWhoseWriteFailsIsStoredForResending() throws IOException, SQLException {
		access.send(MessageBuilder.buildActivate(config, false, "12", "3", "41", card("4", 0, null), null));
		// Shutting down the output after a successful send keeps the same socket in use but makes
		// the next write fail. That send returns null and stores its request.
		access.socket.shutdownOutput();
		Message request = MessageBuilder.buildCharge(config, false, "12", "3", "42", card("4", 500, null), false, null);
		assertNull(access.send(request));

		Message unsent = new Message();
		// The stored text is the charge request exactly as built, ready to be sent again.
		assertTrue(dao.readUnsent(unsent) != ITxlCardFailureDAO.NO_RECORD);
		assertEquals(request.getMessage(), unsent.getMessage());
	}

	@Test
	public void cancelRevokesTheTransaction() {
		access.send(MessageBuilder.buildActivate(config, false, "12", "3", "51", card("5", 0, null), null));
		Message charge = MessageBuilder.buildCharge(config, false, "12", "3", "52", card("5", 500, null), false, null);
		assertReply("000", "00000000", "00000500", access.send(charge));

		Message revoked = access.cancel(charge);
		assertTrue(revoked.isRevocation());
		assertReply("000", "00000500", "00000000", revoked);
	}
}
