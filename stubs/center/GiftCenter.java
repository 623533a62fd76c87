/*
 * Stand-in for the gift card center, which can't be had here. It answers each 368-byte request
 * with a 368-byte reply: the request with Type '1' and ErrorCode, SubErrorCode, PriorAmount and
 * CurrentAmount written at their offsets in Message's field table. Balances are kept in memory,
 * keyed by the card's track.
 *
 * Error codes (the sub error code is "00000" throughout):
 *   000  success
 *   101  unknown card (not activated)
 *   102  card already activated
 *   103  balance too short for the sale
 *   104  no original transaction to cancel
 *
 * Start: java center.GiftCenter [port]   (the port defaults to 13000)
 */
package center;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import ncr.res.giftcard.toppan.model.Message;

public class GiftCenter implements Closeable {

	static final String OK = "000";
	static final String UNKNOWN_CARD = "101";
	static final String ACTIVE_CARD = "102";
	static final String SHORT_BALANCE = "103";
	static final String NO_ORIGINAL = "104";

	/**
	 * One applied transaction, kept under terminal/slip so that a cancel or a revocation can
	 * reverse it.
	 */
	static class Applied {
		final String card;
		final long delta;
		final boolean activation;

		Applied(String card, long delta, boolean activation) {
			this.card = card;
			this.delta = delta;
			this.activation = activation;
		}
	}

	final ServerSocket server;

	final Map<String, Long> balances = new HashMap<>();

	final Map<String, Applied> applied = new HashMap<>();

	public GiftCenter(int port) throws IOException {
		this.server = new ServerSocket(port);
	}

	public static void main(String[] args) throws IOException {
		GiftCenter center = new GiftCenter(args.length > 0 ? Integer.parseInt(args[0]) : 13000);
		System.out.println("gift card center stand-in listening on port " + center.getPort());
		center.serve();
	}

	public int getPort() {
		return this.server.getLocalPort();
	}

	/**
	 * Accepts connections until closed, each served on a thread of its own.
	 */
	public void serve() {
		try {
			while (true) {
				Socket socket = this.server.accept();
				new Thread(() -> talk(socket)).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	@Override
	public void close() throws IOException {
		this.server.close();
	}

	void talk(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				byte[] buffer = new byte[Message.HEADER_LENGTH + Message.DATA_LENGTH];
				in.readFully(buffer);
				s.getOutputStream().write(answer(buffer));
			}
		} catch (IOException e) {
			// the terminal closed the connection
		}
	}

	synchronized byte[] answer(byte[] buffer) {
		Message request = new Message(buffer);
		String card = request.getCardInfo().trim();
		String terminal = request.getTerminalCode().trim() + "/";
		String code = request.getCode();
		long amount = Long.parseLong(request.getAmount());
		Long prior = this.balances.get(card);
		String error = OK;
		Applied done = null;
		if (request.isRevocation()) {
			reverse(this.applied.remove(terminal + request.getSlipNumber().trim()));
		} else if (Message.ACTIVIATE.equals(code)) {
			if (prior != null)
				error = ACTIVE_CARD;
			else
				done = new Applied(card, 0, true);
		} else if (prior == null) {
			error = UNKNOWN_CARD;
		} else if (Message.DEPOSIT.equals(code)) {
			done = new Applied(card, amount, false);
		} else if (Message.DISPENSE.equals(code)) {
			if (prior < amount)
				error = SHORT_BALANCE;
			else
				done = new Applied(card, -amount, false);
		} else if (Message.CANCELLATION.equals(code)) {
			String originalKey = terminal + request.getOriginalSlipNumber().trim();
			Applied original = this.applied.get(originalKey);
			if (original == null || original.activation) {
				error = NO_ORIGINAL;
			} else {
				this.applied.remove(originalKey);
				done = new Applied(original.card, -original.delta, false);
			}
		}
		if (done != null) {
			this.balances.merge(done.card, done.delta, Long::sum);
			this.applied.put(terminal + request.getSlipNumber().trim(), done);
		}
		Long current = this.balances.get(card);
		buffer[4] = '1';
		put(buffer, 304, error);
		put(buffer, 307, "00000");
		put(buffer, 319, String.format("%08d", prior == null ? 0 : prior));
		put(buffer, 327, String.format("%08d", current == null ? 0 : current));
		return buffer;
	}

	void reverse(Applied done) {
		if (done == null)
			return;
		if (done.activation)
			this.balances.remove(done.card);
		else
			this.balances.computeIfPresent(done.card, (card, balance) -> balance - done.delta);
	}

	static void put(byte[] buffer, int offset, String value) {
		System.arraycopy(value.getBytes(), 0, buffer, offset, value.length());
	}
}
