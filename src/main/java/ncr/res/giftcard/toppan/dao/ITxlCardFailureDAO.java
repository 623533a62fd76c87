/*
 * Defines the failure-table store that CenterAccess uses and its state codes. IDLE 0 is the unsent
 * state, which the SQL writes as a literal 0, and NO_RECORD means readUnsent found nothing.
 */
package ncr.res.giftcard.toppan.dao;

import java.sql.SQLException;

import ncr.res.giftcard.toppan.model.Message;

public interface ITxlCardFailureDAO {

	final static int IDLE = 0;

	final static int SENT = 1;

	final static int TIMEOUT = 2;

	final static int NO_RECORD = -1;

	void storeRequest(Message request) throws SQLException;

	void updateStore(int id, int status, Message response) throws SQLException;

	int readUnsent(Message msg) throws SQLException;

}
