/*
 * One short example of a caller: the settings, the database, the failure store and the center
 * joined as a point-of-sale server joins them. Start the center stand-in first (see README).
 */
import java.io.File;

import javax.xml.bind.JAXB;

import ncr.realgate.util.IoWriter;
import ncr.realgate.util.Snap;
import ncr.res.giftcard.toppan.dao.BatchTxlCardFailureDAO;
import ncr.res.giftcard.toppan.dao.CenterAccess;
import ncr.res.giftcard.toppan.dao.DataBaseConnection;
import ncr.res.giftcard.toppan.dao.ITxlCardFailureDAO;
import ncr.res.giftcard.toppan.helper.ToppanLogger;
import ncr.res.giftcard.toppan.model.Config;
import ncr.res.giftcard.toppan.model.Message;
import ncr.res.giftcard.toppan.model.MessageBuilder;
import ncr.res.giftcard.toppan.model.MessageBuilder.GiftCard;

public class GiftCardExample {

	public static void main(String[] args) throws Exception {
		// The settings file is conf/Config.FILENAME, the same file the tests read.
		Config config = JAXB.unmarshal(new File("conf", Config.FILENAME), Config.class);
		try (DataBaseConnection dbc = new DataBaseConnection(config)) {
			BatchTxlCardFailureDAO dao = new BatchTxlCardFailureDAO(dbc,
					new IoWriter(config.getIowpath(), config.getMyServer()), new Snap(config.getSnappath()));
			// The center is closed before the database connection, which it stores failed requests
			// through.
			try (CenterAccess center = new CenterAccess(config, dao)) {
				// a new card each run: the center remembers the cards it has activated
				String track = String.format("%039d", System.currentTimeMillis());
				show("activate", center.send(MessageBuilder.buildActivate(config, false, "12", "3", "1", new GiftCard(track, null, null, 0), null)));
				show("charge", center.send(MessageBuilder.buildCharge(config, false, "12", "3", "2", new GiftCard(track, null, null, 1000), false, null)));
				show("sales", center.send(MessageBuilder.buildSales(config, false, "12", "3", "3", new GiftCard(track, null, null, 300), null)));
				show("inquiry", center.send(MessageBuilder.buildQuery(config, false, "12", "3", "4", new GiftCard(track, null, null, 0), null)));
				// The fifth GiftCard argument, "3", is the slip number of the sale sent above, and
				// this cancel reverses it.
				show("cancel", center.send(MessageBuilder.buildCancel(config, false, "12", "3", "5", new GiftCard(track, null, null, 300, "3"), null)));

				// the resend queue: each stored request goes back to the center as a revocation
				Message unsent = new Message();
				int id;
				// readUnsent fills the same Message with the next stored request and returns its
				// row id.
				while ((id = dao.readUnsent(unsent)) != ITxlCardFailureDAO.NO_RECORD) {
					Message reply = center.cancel(unsent);
					// A null reply leaves the row unsent, so going on would only read it again.
					if (reply == null)
						break;
					dao.updateStore(id, ITxlCardFailureDAO.SENT, reply);
					show("resent " + id, reply);
				}
				// This prints false when the loop stopped on a null reply with rows still waiting.
				System.out.println("resend queue empty: " + (id == ITxlCardFailureDAO.NO_RECORD));
			}
		} finally {
			// The traffic logger is closed in finally, so it is closed even when a send throws.
			ToppanLogger.closeInstance();
		}
	}

	static void show(String label, Message reply) {
		System.out.println(label + ": code=" + reply.getCode() + " error=" + reply.getErrorCode()
				+ " prior=" + reply.getPriorAmount() + " current=" + reply.getCurrentAmount());
	}
}
