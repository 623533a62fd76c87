/*
 * Checks the requests MessageBuilder makes from settings and a GiftCard, without a database or a
 * center. It covers each builder's operation code, the common header, and the padding of store,
 * terminal and slip numbers. It also covers the amount, campaign flag, cancel fields and card
 * fields. The Config has only its company and identity codes set.
 */
package ncr.res.giftcard.toppan.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ncr.res.giftcard.toppan.model.MessageBuilder.GiftCard;

public class MessageBuilderTest {

    static final String JIS1 = "123456789012345678901234567890123456789";

    /**
     * JIS2 is JIS1's 39 digits followed by 32 more, 71 digits in all.
     */
    static final String JIS2 = JIS1 + "12345678901234567890123456789012";

    Config config = new Config();
    {
        config.setCompanyCode("12345678901");
        config.setIdentityCode("GC");
    }

    @Test
    public void eachBuilderGivesItsCodeAndACompleteRequest() {
        // The last GiftCard argument, "77", is the original slip number that the cancel carries.
        GiftCard card = new GiftCard(JIS1, null, "1234", 500, "77");
        Message[] built = {
            MessageBuilder.buildActivate(config, false, "12", "3", "45", card, null),
            MessageBuilder.buildCharge(config, false, "12", "3", "45", card, true, null),
            MessageBuilder.buildSales(config, false, "12", "3", "45", card, null),
            MessageBuilder.buildQuery(config, true, "12", "3", "45", card, null),
            MessageBuilder.buildCancel(config, false, "12", "3", "45", card, null),
        };
        // Codes in build order: activate 2001, charge 2002, sales 2003, query 2004, cancel 2005.
        String[] codes = { "2001", "2002", "2003", "2004", "2005" };
        for (int i = 0; i < built.length; i++) {
            Message m = built[i];
            assertEquals(codes[i], m.getCode());
            assertEquals("0", m.getType());
            // Only the query is built with the test flag true, so only it has Test "1".
            assertEquals(i == 3 ? "1" : "0", m.getTest());
            assertEquals("352", m.getLength());
            assertEquals("0", m.getCrypt());
            assertEquals(368, m.toByteString().length());
            assertEquals("12345678901", m.getCompanyCode());
            // The terminal code is the identity code followed by store 12 and terminal 3, each
            // zero-padded to four digits: GC 0012 0003.
            assertEquals("GC00120003", m.getTerminalCode().trim());
            // Store and slip numbers are zero-padded to eight digits.
            assertEquals("00000012", m.getStoreCode().trim());
            assertEquals("00000045", m.getSlipNumber().trim());
            assertEquals("1", m.getCardType());
            assertEquals(JIS1, m.getCardInfo().trim());
            assertEquals("1234", m.getPin().trim());
        }
    }

    @Test
    public void amountsCampaignFlagAndCancelFields() {
        GiftCard card = new GiftCard(JIS1, null, null, 500, "77");
        assertEquals("00000500", MessageBuilder.buildSales(config, false, "1", "1", "1", card, null).getAmount());
        Message payback = MessageBuilder.buildCharge(config, false, "1", "1", "1", card, true, null);
        assertEquals("00000500", payback.getAmount());
        // A charge built with true leaves the campaign flag blank; one built with false sets it to
        // "1".
        assertEquals(" ", payback.getCampaignFlag());
        assertEquals("1", MessageBuilder.buildCharge(config, false, "1", "1", "1", card, false, null).getCampaignFlag());

        Message cancel = MessageBuilder.buildCancel(config, false, "1", "1", "1", card, null);
        assertEquals("00000500", cancel.getAmount());
        assertEquals("00000077", cancel.getOriginalSlipNumber().trim());
        // The cancel carries the original slip 77 as 00000077 and cancel type "1".
        assertEquals("1", cancel.getCancelType());
    }

    @Test
    public void identityCodeIsLeftOutOnlyForZero() {
        GiftCard card = new GiftCard(JIS1, null, null, 0);
        // A last builder argument of "0" drops the identity code, giving 00120003. "1" keeps it,
        // and so does null, as in the first test.
        assertEquals("00120003", MessageBuilder.buildQuery(config, false, "12", "3", "1", card, "0").getTerminalCode().trim());
        assertEquals("GC00120003", MessageBuilder.buildQuery(config, false, "12", "3", "1", card, "1").getTerminalCode().trim());
    }

    @Test
    public void blankPinAndEmptyJis1() {
        // With an empty JIS1 the builder uses card type 2 with JIS2 as the card info. A blank PIN
        // becomes sixteen zeros.
        Message m = MessageBuilder.buildQuery(config, false, "1", "1", "1", new GiftCard("", JIS2, "  ", 0), null);
        assertEquals("0000000000000000", m.getPin());
        assertEquals("2", m.getCardType());
        assertEquals(JIS2, m.getCardInfo().trim());
    }
}
