/*
 * Keeps card requests that could not be sent in the TXL_CARD_FAILURE table and hands them back for
 * resending. storeRequest adds a row in state 0, readUnsent returns the oldest state-0 row that is
 * still fresh and marks older ones timed out, and updateStore records the outcome of a resend. All
 * three use the one connection held by the shared DataBaseConnection, and each logs a failure with
 * a snapshot before rethrowing it.
 */
package ncr.res.giftcard.toppan.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import ncr.realgate.util.IoWriter;
import ncr.realgate.util.Snap;
import ncr.res.giftcard.toppan.model.Message;

public class BatchTxlCardFailureDAO implements ITxlCardFailureDAO {

	static final String PROGNAME = "CARDFDAO";

	/**
	 * Age limit for an unsent row: 1000*60*60*5 = 18,000,000 ms, or five hours. The cast makes the
	 * product long.
	 */
	static long REVOCATION_TIMEOUT = (long) 1000*60*60*5;

	DataBaseConnection databaseConnection;

	IoWriter iow;

	Snap snap;

	public BatchTxlCardFailureDAO(DataBaseConnection dbc,IoWriter writer,Snap snapshot){
		databaseConnection = dbc;
		iow = writer;
		snap = snapshot;
	}

	@Override
	public void storeRequest(Message request) throws SQLException {
		Connection c = databaseConnection.getConnection();
		try(PreparedStatement ps = c.prepareStatement("insert into TXL_CARD_FAILURE (createTime, terminal, tx, state) values (getdate(),?,?,0)")){
			ps.setString(1, request.getTerminalCode());
			ps.setString(2, request.getMessage());
			ps.executeUpdate();
		}catch(SQLException e){
			logException("障害電文保存失敗:"+request.getTerminalCode(),request,e);
			throw e;
		}
	}

	@Override
	public void updateStore(int id, int status, Message response) throws SQLException {
		Connection c = databaseConnection.getConnection();
		try(PreparedStatement ps = c.prepareStatement("update TXL_CARD_FAILURE set state=?, centerStatus=? where id=?")){
			ps.setInt(1, status);
			// Only a SENT result stores the center's error and sub-error codes joined together.
			// Any other status stores NULL and never touches response, which is why readUnsent can
			// pass null.
			if (status == ITxlCardFailureDAO.SENT) {
				ps.setString(2, response.getErrorCode() + response.getSubErrorCode());
			} else {
				ps.setNull(2, Types.CHAR);
			}
			ps.setInt(3, id);
			ps.executeUpdate();
		}catch(SQLException e){
			logException("障害電文更新失敗("+id+"):"+status,e);
			throw e;
		}
	}

	@Override
	public int readUnsent(Message msg) throws SQLException {
		Connection c = databaseConnection.getConnection();
		List<Integer> listTimeouts = new ArrayList<Integer>();
		int resultId = NO_RECORD;
		// Rows come oldest first, so the first row inside the age limit ends the loop, and every
		// expired row before it has already been collected.
		try(PreparedStatement ps = c.prepareStatement("select id, createTime, tx from TXL_CARD_FAILURE where state=0 order by createTime asc")){
			try(ResultSet rs = ps.executeQuery()){
				while(rs.next()){
					int id = rs.getInt(1);
					Timestamp ts = rs.getTimestamp(2);
					if(ts.getTime() + REVOCATION_TIMEOUT >= System.currentTimeMillis()){
						resultId = id;
						msg.setMessage(rs.getString(3));
						break;
					}else{
						listTimeouts.add(id);
					}
				}
			}
		}catch(SQLException e){
			logException("障害電文読取失敗",e);
			throw e;
		}
		// Expired rows become TIMEOUT only after the query's statement is closed. If one of these
		// updates fails, the exception propagates and the found id is not returned.
		for(int timeoutId : listTimeouts){
			updateStore(timeoutId, ITxlCardFailureDAO.TIMEOUT, null);
		}
		return resultId;
	}

	void logException(String msg,Exception e){
		iow.write(' ', PROGNAME, "E0", msg, snap.write("exception",e));
	}

	void logException(String msg,Message data,Exception e){
		iow.write(' ', PROGNAME, "E1", msg, data.snap(snap),snap.write("exception",e));
	}

}
