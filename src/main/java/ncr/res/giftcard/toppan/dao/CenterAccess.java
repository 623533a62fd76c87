/*
 * Sends card messages to the center over one reused TCP socket and reads back a fixed-length
 * reply. send opens the socket when needed, with configurable retries, then writes the request,
 * reads the reply and logs both to the Toppan traffic log. A write failure on a recoverable send
 * hands the request to the failure DAO for a later resend. The socket and lastActivity carry over
 * between calls, and any send or receive error closes the socket so the next call reconnects.
 * cancel flags the request as a revocation and sends it without storing it on failure.
 */
package ncr.res.giftcard.toppan.dao;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ncr.realgate.util.IoWriter;
import ncr.realgate.util.Snap;
import ncr.res.giftcard.toppan.helper.ToppanLogger;
import ncr.res.giftcard.toppan.model.Config;
import ncr.res.giftcard.toppan.model.Message;

public class CenterAccess implements Closeable {

	static final String PROGNAME = "CARDCNTR";

	/**
	 * Unchecked, so send can throw it without callers having to declare it. cancel turns it into a
	 * null result.
	 */
	public class ConnectionException extends RuntimeException {

		public ConnectionException(String msg, Throwable t) {
			super(msg, t);
		}

		public ConnectionException(String msg) {
			super(msg);
		}

	}

	Config config;

	InetSocketAddress address;

	Socket socket;

	/**
	 * Set only when a full reply arrives. send checks it so that a socket unused for longer than
	 * the non-activity timeout is closed and reopened.
	 */
	long lastActivity;

	ITxlCardFailureDAO dao;

	IoWriter iow;

	Snap snap;

	ToppanLogger logger;

	public CenterAccess(Config cfg, ITxlCardFailureDAO txlDao) {
		this.config = cfg;
		this.iow = new IoWriter(config.getIowpath(),this.config.getMyServer());
		this.snap = new Snap(config.getSnappath()+File.separator+PROGNAME);
		this.address = new InetSocketAddress(this.config.getServerAddress(),this.config.getServerPort());
		this.dao = txlDao;
		try {
			// On failure the logger stays null. Every traffic-log write below checks for that and
			// skips the log.
			this.logger = ToppanLogger.getInstance(config.getIowpath());
		} catch (IOException e) {
			logException("ToppanLogger Initialization failed", e);
		}
	}

	public Message send(Message request) throws ConnectionException {
		return send(request, true);
	}

	@Override
	public void close() {
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (IOException e) {
			}
			this.socket = null;
		}
	}

	public Message cancel(Message request) {
		try {
			request.setRevocation(true);
			return send(request, false);
		} catch (ConnectionException e) {
			return null;
		}
	}

	Message send(Message request, boolean recoverable) throws ConnectionException {
		// Example: with a 60000 ms non-activity timeout and the last reply 61 s ago, the socket is
		// closed here and a new connection is opened below.
		if (this.socket != null && (this.lastActivity + this.config.getNonActivityTimeout() < System.currentTimeMillis() || !this.socket.isConnected())) {
			close();
		}
		if (this.socket == null) {
			Exception lastException = null;
			this.socket = new Socket();
			// A retry count of 0 means try until connected or interrupted. A negative count runs
			// no attempt, which leaves lastException null, so the exception below has no cause and
			// nothing is logged.
			boolean eternalRetry = (this.config.getConnectionRetryOver() == 0);
			for (int i = 0; eternalRetry || i < this.config.getConnectionRetryOver(); i++) {
				try {
					this.socket.connect(this.address, this.config.getConnectionTimeout());
				} catch (IOException e) {
					lastException = e;
					try {
						Thread.sleep(this.config.getConnectionRetryInterval());
					} catch (InterruptedException e1) {
						// an interrupt ends the attempts and stays set for the caller
						Thread.currentThread().interrupt();
						break;
					} catch (Exception e1) {
						// no operation
					}
					// a failed connect closes the socket, so retry with a fresh one
					this.socket = new Socket();
					continue;
				}
				break;
			}
			// Reached when the attempts run out or an interrupt ends them. The request is still
			// written to the traffic log so the attempt is recorded.
			if (!this.socket.isConnected()) {
				this.socket = null;
				try {
					if (logger != null)
						logger.write(logMessage(request.toByteString(), LogType.OUT, request));
				} catch (IOException e) {
					logException("ToppanLogger write request log failed", e);
				}
				// Store, terminal and slip values are cut to their last 4 characters after
				// trimming; a value shorter than 4 shows as "".
				String errmsg = "can't connect to:" + this.address.toString()+"\nS:"+subStringCode(request.getStoreCode().trim())+" T:"+subStringCode(request.getTerminalCode().trim())+" Tx:"+subStringCode(request.getSlipNumber().trim());
				if (lastException != null) {
					logException(errmsg, lastException);
					throw new ConnectionException(errmsg, lastException);
				} else {
					throw new ConnectionException(errmsg);
				}
			}
		}
		try {
			// A reply slower than the response timeout makes the read below throw, so send returns
			// null. A failure to set the timeout is only logged, and the send goes on.
			this.socket.setSoTimeout(this.config.getResponseTimeout());
			if (logger != null)
				logger.write(logMessage(request.toByteString(), LogType.OUT, request));
		} catch (SocketException e) {
			String errorStr="\nS:"+subStringCode(request.getStoreCode().trim())+" T:"+subStringCode(request.getTerminalCode().trim())+" Tx:"
			        +subStringCode(request.getSlipNumber().trim())+"\n業務区分:"
			        +request.getCode()+" 伝票番号:"+request.getSlipNumber();
			logException("response timeout setup failed:" + this.config.getResponseTimeout()+errorStr, e);
		} catch (IOException e) {
			logException("ToppanLogger write request log failed", e);
		}
		if (internalSend(request)) {
			Message response = internalReceive(request);
			if(response != null)
				try {
					if (logger != null)
						logger.write(logMessage(response.toByteString(), LogType.IN, response));
				} catch (IOException e) {
					logException("ToppanLogger write response log failed", e);
				}
			return response;
		} else if (recoverable) {
			try {
				this.dao.storeRequest(request);
			} catch (SQLException e) {
			}
		}
		return null;
	}

	boolean internalSend(Message request) {
		try {
			request.write(this.socket.getOutputStream());
			return true;
		} catch (IOException e) {
			try {
				if (logger != null)
					logger.write(logMessage(request.toByteString(), LogType.OUT, request));
			} catch (IOException e1) {
				logException("ToppanLogger write request log failed", e1);
			}
			String errorStr="\nS:"+subStringCode(request.getStoreCode().trim())+" T:"+subStringCode(request.getTerminalCode().trim())+" Tx:"
					        +subStringCode(request.getSlipNumber().trim())+"\n業務区分:"
					        +request.getCode()+" 伝票番号:"+request.getSlipNumber();
			logException("GIFTデータ送信エラー:"+errorStr, request, e);
			// Closing drops the socket so the next send reconnects.
			close();
			return false;
		}
	}

	Message internalReceive(Message request) {
		try {
			// A reply is read as all 368 bytes, over as many reads as it takes; a connection
			// closed before that ends in EOFException.
			byte[] buff = new byte[Message.HEADER_LENGTH + Message.DATA_LENGTH];
			new DataInputStream(this.socket.getInputStream()).readFully(buff);
			// Only a complete reply refreshes the idle timer.
			this.lastActivity = System.currentTimeMillis();
			return new Message(buff);
		} catch (IOException e) {
			String errorStr="\nS:"+subStringCode(request.getStoreCode().trim())+" T:"+subStringCode(request.getTerminalCode().trim())+" Tx:"
			        +subStringCode(request.getSlipNumber().trim())+"\n業務区分:"
			        +request.getCode()+" 伝票番号:"+request.getSlipNumber();
			logException("GIFTデータ受信エラー:"+errorStr, request, e);
			close();
			return null;
		}
	}

	void logException(String msg, Exception e) {
		this.iow.write(' ', PROGNAME, "E0", msg, this.snap.write("exception", e));
	}

	void logException(String msg, Message data, Exception e) {
		this.iow.write(' ', PROGNAME, "E1", msg, data.snap(this.snap), this.snap.write("exception", e));
	}

	/**
	 * Builds one traffic-log line from the direction, the time to the millisecond, the
	 * terminal/store/slip tail codes and the raw message in brackets, ending in CRLF. IN is padded
	 * to the width of OUT. A null message gives null.
	 */
	String logMessage(String message, LogType type, Message data) {
		if (data == null)
			return null;

		switch (type) {
		case OUT:
			return "OUT " + dateFormat.format(new Date()) + " " + formatCode(data) + " [" + message + "]\r\n";

		case IN:
			return "IN  " + dateFormat.format(new Date()) + " " + formatCode(data) + " [" + message + "]\r\n";
		}
		return null;
	}

	String formatCode(Message data) {
		return subStringCode(data.getTerminalCode().trim()) + "/"
				+ subStringCode(data.getStoreCode().trim()) + "/"
				+ subStringCode(data.getSlipNumber().trim());
	}

	/**
	 * Example: "00123456" has length 8, so substring(4) gives "3456". A null value gives "", the
	 * same as a short one.
	 */
	String subStringCode(String str) {
		String result = "";
		if (str != null
				&& str.length() >= 4) {

			result = str.trim().substring(str.length() - 4);
		}
		return result;
	}

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");

	private static enum LogType {
		OUT, IN,
	}

}
