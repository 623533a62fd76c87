/*
 * Builds a 368-byte reply by hand and checks that Message reads its fields at fixed offsets,
 * returns the bytes unchanged and dumps them as JSON.
 */
package ncr.res.giftcard.toppan.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MessageTest {

	/**
	 * Copies value.length() bytes of value into the buffer at offset, which assumes one byte per
	 * character.
	 */
	static void put(byte[] buffer, int offset, String value) {
		System.arraycopy(value.getBytes(), 0, buffer, offset, value.length());
	}

	@Test
	public void replyFieldsAreReadAndDumped() {
		byte[] reply = new byte[368];
		Arrays.fill(reply, (byte)' ');
		// "20031" fills code 2003 and type 1 together.
		put(reply, 0, "20031");
		put(reply, 304, "E0112345");
		put(reply, 312, "AUTH001");
		// The prior and current amounts sit side by side: 00001000, then 00000600.
		put(reply, 319, "0000100000000600");
		put(reply, 339, "20271231");
		Message m = new Message(reply);

		assertEquals("2003", m.getCode());
		assertEquals("1", m.getType());
		assertEquals("E01", m.getErrorCode());
		assertEquals("12345", m.getSubErrorCode());
		assertEquals("AUTH001", m.getAuthNumber());
		assertEquals("00001000", m.getPriorAmount());
		assertEquals("00000600", m.getCurrentAmount());
		assertEquals("20271231", m.getExpiration());
		// Fields that are never written stay as the spaces the buffer was filled with. This is why
		// the dump ends with a seven-space CampaignAmount.
		assertEquals(new String(reply), m.toByteString());
		String dump = m.toString();
		assertTrue(dump, dump.startsWith("{\"header\":{\"Code\":\"2003\",\"Type\":\"1\","));
		assertTrue(dump, dump.contains("\"ErrorCode\":\"E01\",\"SubErrorCode\":\"12345\",\"AuthNumber\":\"AUTH001\""));
		assertTrue(dump, dump.endsWith("\"CampaignAmount\":\"       \"}}"));
	}
}
