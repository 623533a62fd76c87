/*
 * Builds gift card request messages of five kinds: inquiry, dispense, cancellation, activation and
 * deposit. Each builder creates a new Message and sets its code, then fills the shared header and
 * data fields through setupCommonPart, then adds its own fields such as amount. GiftCard carries
 * the card's JIS data, PIN, amount and an optional original transaction id. adjust left-pads
 * strings with zeros to the fixed widths the data part uses.
 */
package ncr.res.giftcard.toppan.model;

public class MessageBuilder {
    
    public static class GiftCard {
        final String jis1;
        final String jis2;
        final long   amount;
        final String pin;
        final String originalTxId;

        public GiftCard(String jis1, String jis2, String pin, long amount) {
            this(jis1, jis2, pin, amount, null);
        }

        public GiftCard(String jis1, String jis2, String pin, long amount, String originalTxId) {
            this.jis1 = jis1;
            this.jis2 = jis2;
            // A blank or whitespace-only PIN becomes null, so setupCommonPart leaves the PIN
            // unset. For example, "  " becomes null.
            this.pin = (pin != null && pin.trim().length() == 0) ? null : pin;
            this.amount = amount;
            this.originalTxId = originalTxId;
        }
    }
    
    public static Message buildQuery(Config config, boolean isTraining, String storeCode, String tillId, String slipNumber, GiftCard giftcard, String useIdentityCode) {
        Message msg = new Message();
        msg.setCode(Message.INQUIRY);
        setupCommonPart(msg, config, isTraining, storeCode, tillId, slipNumber, giftcard, useIdentityCode);
        return msg;
    }
    
    public static Message buildSales(Config config, boolean isTraining, String storeCode, String tillId, String slipNumber, GiftCard giftcard, String useIdentityCode)  {
        // This check runs only when Java assertions are enabled; otherwise a zero or negative
        // amount passes through.
        assert giftcard.amount > 0;
        
        Message msg = new Message();
        msg.setCode(Message.DISPENSE);
        setupCommonPart(msg, config, isTraining, storeCode, tillId, slipNumber, giftcard, useIdentityCode);
        msg.dataPart.setAmount(giftcard.amount);
        return msg;
    }
    
    public static Message buildCancel(Config config, boolean isTraining, String storeCode, String tillId, String slipNumber, GiftCard giftcard, String useIdentityCode) {
        assert giftcard.amount > 0;
        assert giftcard.originalTxId != null;
        
        Message msg = new Message();
        msg.setCode(Message.CANCELLATION);
        setupCommonPart(msg, config, isTraining, storeCode, tillId, slipNumber, giftcard, useIdentityCode);
        msg.dataPart.setAmount(giftcard.amount);
        // The original transaction id is padded to 8 characters, so "123" becomes "00000123".
        msg.dataPart.setOriginalSlipNumber(adjust(giftcard.originalTxId, 8));
        msg.dataPart.setCancelType(true);
        return msg;
    }
    
    public static Message buildActivate(Config config, boolean isTraining, String storeCode, String tillId, String slipNumber, GiftCard giftcard, String useIdentityCode) {
        Message msg = new Message();
        msg.setCode(Message.ACTIVIATE);
        setupCommonPart(msg, config, isTraining, storeCode, tillId, slipNumber, giftcard, useIdentityCode);
        return msg;
    }

    public static Message buildCharge(Config config, boolean isTraining, String storeCode, String tillId, String slipNumber, GiftCard giftcard, boolean payback, String useIdentityCode) {
        Message msg = new Message();
        msg.setCode(Message.DEPOSIT);
        setupCommonPart(msg, config, isTraining, storeCode, tillId, slipNumber, giftcard, useIdentityCode);
        msg.dataPart.setAmount(giftcard.amount);
        // The campaign flag is the inverse of payback, so payback true sends false.
        msg.dataPart.setCampaignFlag(!payback);
        return msg;
    }
    
    /**
     * Pads with leading zeros up to length but never truncates, so a longer val is returned as is.
     * "12" with length 4 gives "0012". A null val throws NullPointerException.
     */
    static String adjust(String val, int length) {
        if (val.length() >= length)
            return val;
        
        StringBuilder sb = new StringBuilder(val);
        for (int i = 0; i < length - val.length(); i++) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
    static void setupCommonPart(Message m, Config config, boolean isTraining, String storeCode, String tillId, String slipNumber, GiftCard giftcard, String useIdentityCode) {
        m.setType(true);
        m.setTest(isTraining);
        m.dataPart.setCompanyCode(config.getCompanyCode());
        
        // Store and till are each padded to 4, so "15" and "3" give "00150003". Longer inputs make
        // this longer than 8.
        String terminalCode = adjust(storeCode, 4)+adjust(tillId,4);
        // Only the exact string "0" omits the configured identity code prefix. Any other value,
        // null included, prepends it.
        if("0".equals(useIdentityCode)) {
        	m.dataPart.setTerminalCode(terminalCode);
        } else {
	        m.dataPart.setTerminalCode(config.getIdentityCode()+terminalCode);
        }
        
        m.dataPart.setStoreCode(adjust(storeCode, 8));
        m.dataPart.setSlipNumber(adjust(slipNumber, 8));
        
        // A non-empty jis1 takes priority. Otherwise jis2 is set even if it is null or empty, so
        // only one of the two is ever set.
        if (giftcard.jis1 != null && giftcard.jis1.length() > 0 ) {
            m.dataPart.setJis1(giftcard.jis1);
        } else {
            m.dataPart.setJis2(giftcard.jis2);
        }
        
        if (giftcard.pin != null)
            m.dataPart.setPin(giftcard.pin);
    }
}
