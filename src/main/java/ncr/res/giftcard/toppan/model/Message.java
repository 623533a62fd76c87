/*
 * Builds and reads one fixed-length 368-byte message of the gift adapter protocol: a 16-byte
 * header followed by 352 data bytes, all held in a single byte array. Two static tables of
 * FieldDef give each field's name, absolute offset and length, and the IX_ constants index into
 * them. Header and Data are thin views over that same array that read and write fields through the
 * tables. The no-argument constructor fills the array with '0' and presets the fixed header
 * values, date, time and blank areas of a request, while the byte-array constructor wraps received
 * bytes as they are.
 */
package ncr.res.giftcard.toppan.model;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import ncr.realgate.util.Snap;

/**
 * 拡張ギフトアダプタ通信プロトコルの1つのメッセージを表現するクラスです。
 * <p>
 * 案内端末と拡張ギフトアダプタのサーバプロセス（以降、ゲ、ギフトサーバを略す）との
 * 間の通信で交換されるメッセージです。リクエストとレスポンスの両方を表現します。
 * このメッセージは368バイトの定長フォーマットです。
 * <p>
 * <B>使い方</B><br>
 * <p>リクエスト・メッセージの作成
 * <ol>
 * <li>引数無しのコンストラクタで生成する</li>
 * <li>固定値項目は自動もしくはセッターを使って設定する</li>
 * <li>それ以外の項目を各セッターを使って設定する</li>
 * </ol>
 * <p>レスポンス・メッセージの作成
 * <ol>
 * <li>バイト配列を引数とするコンストラクタで生成する</li>
 * <li>各ゲッターを使って値を取得する</li>
 * </ol>
 */
public class Message {

	/**
	 * Four-character values for the 4-byte Code header field, written as text through setCode.
	 */
	public static final String ACTIVIATE = "2001";
	public static final String DEPOSIT = "2002";
	public static final String DISPENSE = "2003";
	public static final String INQUIRY = "2004";

	public static final String CANCELLATION = "2005";
	
	public static final String RESERVERD1 = "2011";
	public static final String RESERVERD2 = "2012";
	public static final String RESERVERD3 = "2013";
	public static final String RESERVERD4 = "9001";
	public static final String RESERVERD5 = "9002";

	public static final int HEADER_LENGTH = 16;
	public static final int DATA_LENGTH = 352;

	/**
	 * フィールド定義用クラスです。
	 * <p>
	 * ヘッダのフィールドのデータタイプ（何を入れるか）は文字です。
	 * サブクラスはデータタイプが数字のものを表現するものです。
	 */
	static class FieldDef {

		/**
		 * Offset is absolute within the whole message array, not relative to the header or data
		 * part, so both tables use the same addressing.
		 */
		final String name;
		final int offset;
		final int length;
		FieldDef(String name, int offset, int length) {
			this.name = name;
			this.offset = offset;
			this.length = length;
		}

		/**
		 * Writes text left-aligned and space-padded; the value must be no longer than the field,
		 * because the copy length comes from the value.
		 */
		void copy(String value, byte[] buffer) {
			copyAscii(value, buffer, offset, length);
		}

		/**
		 * Converts the number to decimal text and calls copy(String), so a NumberFieldDef gets
		 * zero padding through its override while a plain FieldDef gets space padding.
		 */
		void copy(long number, byte[] buffer) {
			copy(String.valueOf(number), buffer);
		}

		void copy(char ch, byte[] buffer) {
			buffer[offset] = (byte)ch;
		}

		void fill(char ch, byte[] buffer) {
			Arrays.fill(buffer, offset, offset+length, (byte)ch);
		}

		String toString(byte[] buffer) {
			return new String(buffer, offset, length);
		}

		/**
		 * Masking with 0xFF turns the signed byte into 0 to 255, so bytes above 127 do not become
		 * negative chars.
		 */
		char startChar(byte[] buffer) {
			return (char)(buffer[offset] & 0xFF);
		}
	}

	/**
	 * 数字フィールド定義用クラスです。
	 * <p>
	 * データタイプが数字のフィールドを表現します。数字フィールドは上位を「0」で埋めます。
	 */
	static class NumberFieldDef extends FieldDef {
		NumberFieldDef(String name, int offset, int length) {
			super(name, offset, length);
		}

		/**
		 * Right-aligns with leading zeros, e.g. setAmount(1500) on the 8-byte Amount field writes
		 * "00001500" at bytes 215 to 222.
		 */
		@Override
		void copy(String number, byte[] buffer) {
			copyNumber(number, buffer, offset, length);
		}
	}


	/**
	 * Header fields cover bytes 0 to 10; bytes 11 to 15 belong to no field, and the request
	 * constructor fills them with spaces.
	 */
	static final FieldDef[] HEADER_FIELD_DEFS = {
		new FieldDef("Code", 0, 4),
		new FieldDef("Type", 4, 1),         // 文字 : 0=リクエスト、1=レスポンス
		new FieldDef("Revocation", 5, 1),   // 文字 : 0=差戻し、1=立戻し
		new FieldDef("Test", 6, 1),         // 文字 : 1:テストデータ、その他：有効
		new FieldDef("Length", 7, 3),       // 文字 : '352'固定
		new FieldDef("Crypt", 10, 1),       // 文字 : '0'固定
	};

	/**
	 * CompanyCode at 19 is three bytes past the 16-byte header; unnamed gaps such as 16 to 18,
	 * byte 111 and bytes 277 to 303 are set only by setupBuffer or setMessage.
	 */
	static final FieldDef[] DATA_FIELD_DEFS = {
		new FieldDef("CompanyCode", 19, 11),         // 文字 : 拡張ギフト主管店、識別事業者コードである
		new FieldDef("TerminalCode", 30, 30),
		new FieldDef("StoreCode", 60, 16),
		new FieldDef("SlipNumber", 76, 20),
		new FieldDef("Date", 96, 8),                 // 文字 : YYYYMMDD
		new FieldDef("Time", 104, 6),                // 文字 : hhmmss
		new FieldDef("CardType", 110, 1),            // 文字 : JIS1カード：'1'、JIS2カード：'2'
		new FieldDef("Track", 112, 80),
		new FieldDef("PIN", 192, 16),
		new NumberFieldDef("MdCode", 208, 7),        // 文字 : ''ギフト端末区分(999)'+'ギフト券規格コード(999)'+'ミドルチェックデジット(1)
		new NumberFieldDef("Amount", 215, 8),        // 各要求電文で金額が必要な場合は必須項目（右詰め）
		new FieldDef("UserData", 223, 32),
		new FieldDef("OriginalSlipNumber", 255, 20), // ISO8583フィールド37に設定されている取引識別情報
		new FieldDef("CancelType", 275, 1),          // 文字   : 自動取消： 1、指示取消： 0
		new FieldDef("CampaignFlag", 276, 1),        // 文字 : 選択制サービスの場合は常に'空白'を設定する
		new FieldDef("ErrorCode", 304, 3),
		new FieldDef("SubErrorCode", 307, 5),
		new FieldDef("AuthNumber", 312, 7),
		new NumberFieldDef("PriorAmount", 319, 8),   // レスポンス電文のみ使用項目。多目的1か多目的2となる
		new NumberFieldDef("CurrentAmount", 327, 8),
		new FieldDef("CardStatus", 335, 4),
		new FieldDef("Expiration", 339, 8),          // YYYYMMDD の形で読み出しが出来る
		new NumberFieldDef("CampaignAmount", 347, 7),
	};

	/**
	 * Indices must follow each table's order, header and data numbered separately from 0, so
	 * inserting a field means renumbering these and the length asserts.
	 */
	static final int IX_CODE				= 0;
	static final int IX_TYPE				= 1;
	static final int IX_REVOCATION			= 2;
	static final int IX_TEST				= 3;
	static final int IX_LENGTH				= 4;
	static final int IX_CRYPT				= 5;
	static final int IX_COMPANYCODE			= 0;
	static final int IX_TERMINALCODE		= 1;
	static final int IX_STORECODE			= 2;
	static final int IX_SLIPNUMBER			= 3;
	static final int IX_DATE				= 4;
	static final int IX_TIME				= 5;
	static final int IX_CARDTYPE			= 6;
	static final int IX_TRACK				= 7;
	static final int IX_PIN					= 8;
	static final int IX_MDCODE				= 9;
	static final int IX_AMOUNT				= 10;
	static final int IX_USERDATA			= 11;
	static final int IX_ORIGINALSLIPNUMBER	= 12;
	static final int IX_CANCELTYPE			= 13;
	static final int IX_CAMPAIGNFLAG		= 14;
	static final int IX_ERRORCODE			= 15;
	static final int IX_SUBERRORCODE		= 16;
	static final int IX_AUTHNUMBER			= 17;
	static final int IX_PRIORAMOUNT			= 18;
	static final int IX_CURRENTAMOUNT		= 19;
	static final int IX_CARDSTATUS			= 20;
	static final int IX_EXPIRATION			= 21;
	static final int IX_CAMPAIGNAMOUNT		= 22;


	/**
	 * True only for messages made by the no-argument constructor; it picks the snap label and is
	 * never read from the header Type byte.
	 */
	boolean request;
	byte[] data;
	Header headerPart;
	Data dataPart;

	/**
	 * 本クラスを案内端末側で用いる場合に利用するコンストラクタ。
	 * <p>
	 * リクエストを作成する意味です。データ部にある一部の項目（RFUと呼ばれている項目）は
	 * 固定値を設定していますので、コードを担当者は書き換えてはいけません。
	 */
	public Message() {
		assert HEADER_FIELD_DEFS.length == 6;
		assert DATA_FIELD_DEFS.length == 23;

		data = new byte[HEADER_LENGTH + DATA_LENGTH];
		// 全体を'0'で埋める
		Arrays.fill(data, (byte)'0');
		// Because of the '0' fill, fields never set later read as zeros; Type, Revocation and Test
		// start as '0', which setType treats as a request, and Amount starts as "00000000".
		headerPart = new Header(data, 0,	DATA_LENGTH);
		dataPart = new Data(data, HEADER_LENGTH, true);
		request = true;
	}

	/**
	 * 本クラスを拡張ギフトアダプタ（サーバーまたはリポジ）側で用いる場合に利用するコンストラクタ。
	 * <p>
	 * 拡張ギフトアダプタが案内端末からリクエストメッセージを受信し、本クラスを生成するために
	 * 使用します。リクエストの各種の項目を取り出すためのゲッター・メソッドが用意されています。
	 * 「案内端末・拡張ギフトアダプタ間のインターフェースをつくる開発者」もしくは
	 * 「拡張ギフトアダプタ内の処理担当者」だけが使うべきコンストラクタです。
	 * @param received 案内端末から受け取ったメッセージ
	 */
	public Message(byte[] received) {
		// The received array is kept, not copied, so changes the caller makes later show up here,
		// and setters here change the caller's array.
		assert received.length >= HEADER_LENGTH + DATA_LENGTH;
		data = received;
		// The two-argument Header constructor writes nothing, so the received header bytes stay as
		// they arrived.
		headerPart = new Header(data, 0);
		dataPart = new Data(data, HEADER_LENGTH, false);
		request = false;
	}

	/**
	 * @param os クライアントへの出力ストリーム
	 * @throws IOException ストリームへの書き込みが失敗したとき
	 */
	public void write(OutputStream os) throws IOException {
		// Sends the whole backing array, which for a received message can be longer than 368
		// bytes.
		os.write(data);
		os.flush();
	}

	/**
	 * 試験およびデバッグで出力を行うための補助メソッド
	 * @param snap 書き込み先の Snap
	 * @return 書き込み結果の SnapInfo
	 */
	public Snap.SnapInfo snap(Snap snap) {
		// The label follows the constructor used, not the header Type byte.
		return snap.write(
			request ? "request" : "response",
			data, 0, data.length);
	}

	public void setCode(String value)      { headerPart.setCode(value); }
	public String getCode()                { return headerPart.getCode(); }
	public void setType(boolean request)      { headerPart.setType(request); }
	public String  getType()               { return headerPart.getType(); }
	public void setRevocation(boolean revocation) { headerPart.setRevocation(revocation); }
	public boolean isRevocation()          { return headerPart.isRevocation(); }
	public void setTest(boolean test)      { headerPart.setTest(test); }
	public String getTest()                { return headerPart.getTest(); }
	public String getLength()              { return headerPart.getLength(); }
	public String getCrypt()               { return headerPart.getCrypt(); }

	public String getCompanyCode()         { return dataPart.getCompanyCode(); }
	public String getStoreCode()           { return dataPart.getStoreCode(); }
	public String getSlipNumber()          { return dataPart.getSlipNumber(); }
	public String getCardType()            { return dataPart.getCardType(); }
	public String getCardInfo()            { return dataPart.getCardInfo(); }
	public String getPin()                 { return dataPart.getPin(); }
	public String getMdCode()              { return dataPart.getMdCode(); }
	public String getAmount()              { return dataPart.getAmount(); }
	public String getUserData()            { return dataPart.getUserData(); }

	public String getOriginalSlipNumber()  { return dataPart.getOriginalSlipNumber(); }
	public String getCancelType()          { return dataPart.getCancelType(); }
	public String getCampaignFlag()        { return dataPart.getCampaignFlag(); }
	public String getErrorCode()           { return dataPart.getErrorCode(); }
	public String getSubErrorCode()        { return dataPart.getSubErrorCode(); }
	public String getAuthNumber()          { return dataPart.getAuthNumber(); }
	public String getPriorAmount()         { return dataPart.getPriorAmount(); }
	public String getCurrentAmount()       { return dataPart.getCurrentAmount(); }
	public String getCardStatus()          { return dataPart.getCardStatus(); }
	public String getExpiration()          { return dataPart.getExpiration(); }
	public String getCampaignAmount()      { return dataPart.getCampaignAmount(); }
	public String getTerminalCode()        { return dataPart.getTerminalCode(); }

	/**
	 * Decodes the whole array with the platform default charset.
	 */
	public String getMessage(){ return new String(this.data); }
	public void   setMessage(String msg){
		// Expects text of one byte per character and exactly the array's length, e.g. 368
		// characters for a request; the copy then takes data.length bytes of the encoded text.
		assert(msg.length() == this.data.length);
		System.arraycopy(msg.getBytes(), 0, this.data, 0, this.data.length);
	}

	/**
	 * メッセージのヘッダ部構成要素を表現するクラスです。
	 * <p>
	 * このクラスを案内端末で用いる場合は、リクエストメッセージのヘッダを作成する意味です。
	 * 「電文長」、「暗号化フラグ」については固定値を設定していますので、
	 * コードを担当者は書き換えてはいけません。
	 */
	public static class Header {

		int offset;
		byte[] buffer;

		/**
		 * Keeps a reference to the shared array; offset is stored, but the field accessors use the
		 * absolute offsets in HEADER_FIELD_DEFS.
		 */
		Header(byte[] bytes, int start) {
			offset = start;
			buffer = bytes;
		}

		/**
		 * リクエスト電文のヘッダ部を初期化します。
		 * @param bytes マッピング対象のバイト配列
		 * @param start ヘッダ部を構成するバイト配列部分の開始位置
		 * @param dataLength 電文長定数
		 */
		Header(byte[] bytes, int start, int dataLength) {
			this(bytes, start);
			// copy(long) turns 352 into "352", which fills the 3-byte Length field at bytes 7 to 9
			// exactly.
			HEADER_FIELD_DEFS[IX_LENGTH].copy(dataLength, buffer);
			HEADER_FIELD_DEFS[IX_CRYPT].copy('0', buffer);
			Arrays.fill(buffer, offset+11, offset+HEADER_LENGTH, (byte)' ');
		}

		void setCode(String value)         { HEADER_FIELD_DEFS[IX_CODE].copy(value, buffer); }
		String getCode()                   { return HEADER_FIELD_DEFS[IX_CODE].toString(buffer); }
		/**
		 * true writes '0' and false writes '1', matching the field's 0 for request and 1 for
		 * response.
		 */
		void setType(boolean request)      { HEADER_FIELD_DEFS[IX_TYPE].copy(request ? '0' : '1', buffer); }
		String  getType()                  { return HEADER_FIELD_DEFS[IX_TYPE].toString(buffer); }
		void setRevocation(boolean revocation) { HEADER_FIELD_DEFS[IX_REVOCATION].copy(revocation ? '1' : '0', buffer); }
		/**
		 * Only '1' counts as revocation; any other byte, including the default '0', reads as
		 * false.
		 */
		boolean isRevocation()                 { return HEADER_FIELD_DEFS[IX_REVOCATION].startChar(buffer) == '1'; }
		void setTest(boolean test)         { HEADER_FIELD_DEFS[IX_TEST].copy(test ? '1' : '0', buffer); }
		String getTest()                   { return HEADER_FIELD_DEFS[IX_TEST].toString(buffer); }
		String getLength()                 { return HEADER_FIELD_DEFS[IX_LENGTH].toString(buffer); }
		String getCrypt()                  { return HEADER_FIELD_DEFS[IX_CRYPT].toString(buffer); }
	} // End of Header

	/**
	 * メッセージのデータ部構成要素を表現するクラスです。
	 * <p>
	 * 定義項目は自動設定項目と手動設定項目が混在しています。
	 * 「取引日付」、「取引日時」は自動設定される項目です。
	 * <p>
	 * このクラスを案内端末で用いる場合は、リクエストメッセージのデータ部を作成する意味です。
	 * 「カード種類区分」については利用されるカードの種類を選択して設定します。
	 * 他、値を設定した項目については、電文の内容に合致するものを選んでください。
	 */
	public static class Data {

		int offset;
		byte[] buffer;

		/**
		 * Only requests get the preset blanks and timestamp; received data is left as it arrived.
		 */
		Data(byte[] bytes, int start, boolean request) {
			offset = start;
			buffer = bytes;
			if (request) {
				setupBuffer();
			}
		}

		/**
		 * リクエスト（案内端末からのメッセージ）を構成する場合に基本情報を設定する
		 */
		void setupBuffer() {
			// With offset 16 this blanks bytes 16 to 18, the gap between the header and
			// CompanyCode at 19.
			for (int i = 0; i < 3; i++) {
				buffer[offset+i] = (byte)' ';
			}
			// 現在日時を取得
			Date date = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			DATA_FIELD_DEFS[IX_DATE].copy(df.format(date), buffer);
			df.applyPattern("HHmmss");
			DATA_FIELD_DEFS[IX_TIME].copy(df.format(date), buffer);
			// 16 + 95 is byte 111, the one-byte gap between CardType at 110 and Track at 112.
			buffer[offset+95] = (byte)' ';

			// MdCode is a number field but starts blank here, while Amount is not blanked and
			// keeps its '0' fill.
			DATA_FIELD_DEFS[IX_MDCODE].fill(' ', buffer);
			DATA_FIELD_DEFS[IX_USERDATA].fill(' ', buffer);
			DATA_FIELD_DEFS[IX_ORIGINALSLIPNUMBER].fill(' ', buffer);
			// Absolute bytes 277 to 303, between CampaignFlag at 276 and ErrorCode at 304, become
			// spaces; ErrorCode and the fields after it keep '0'.
			Arrays.fill(buffer, offset+261, offset+288, (byte)' ');
		}

		void setCompanyCode(String value)  { DATA_FIELD_DEFS[IX_COMPANYCODE].copy(value, buffer); }
		String getCompanyCode()            { return DATA_FIELD_DEFS[IX_COMPANYCODE].toString(buffer); }
		void setTerminalCode(String value) { DATA_FIELD_DEFS[IX_TERMINALCODE].copy(value, buffer); }
		String getTerminalCode()           { return DATA_FIELD_DEFS[IX_TERMINALCODE].toString(buffer); }
		void setStoreCode(String value)    { DATA_FIELD_DEFS[IX_STORECODE].copy(value, buffer); }
		String getStoreCode()              { return DATA_FIELD_DEFS[IX_STORECODE].toString(buffer); }
		void setSlipNumber(String number)  { DATA_FIELD_DEFS[IX_SLIPNUMBER].copy(number, buffer); }
		String getSlipNumber()             { return DATA_FIELD_DEFS[IX_SLIPNUMBER].toString(buffer); }
		void setCardType(boolean jis1)     { DATA_FIELD_DEFS[IX_CARDTYPE].copy(jis1 ? '1' : '2', buffer); }
		String getCardType()               { return DATA_FIELD_DEFS[IX_CARDTYPE].toString(buffer); }
		/**
		 * Also sets CardType to '1'; the 39-character value fills the start of the 80-byte Track
		 * field, and the last 41 bytes become spaces.
		 */
		void setJis1(String jis1)          {
			assert jis1.length() == 39;
			setCardType(true);
			DATA_FIELD_DEFS[IX_TRACK].copy(jis1, buffer);
		}
		/**
		 * Same as setJis1 but with CardType '2'; 71 characters leave 9 trailing spaces in Track.
		 */
		void setJis2(String jis2)          {
			assert jis2.length() == 71;
			setCardType(false);
			DATA_FIELD_DEFS[IX_TRACK].copy(jis2, buffer);
		}
		String getCardInfo()               { return DATA_FIELD_DEFS[IX_TRACK].toString(buffer); }
		void setPin(String pin)            { DATA_FIELD_DEFS[IX_PIN].copy(pin, buffer); }
		String getPin()                    { return DATA_FIELD_DEFS[IX_PIN].toString(buffer); }
		void setMdCode(String value)       { DATA_FIELD_DEFS[IX_MDCODE].copy(value, buffer); }
		String getMdCode()                 { return DATA_FIELD_DEFS[IX_MDCODE].toString(buffer); }
		/**
		 * Goes through NumberFieldDef, so amounts are zero-padded to 8 digits, and a longer value
		 * keeps only its first 8 characters.
		 */
		void setAmount(long amount)        { DATA_FIELD_DEFS[IX_AMOUNT].copy(amount, buffer); }
		String getAmount()                 { return DATA_FIELD_DEFS[IX_AMOUNT].toString(buffer); }
		void setUserData(String value)     { DATA_FIELD_DEFS[IX_USERDATA].copy(value, buffer); }
		String getUserData()               { return DATA_FIELD_DEFS[IX_USERDATA].toString(buffer); }

		void setOriginalSlipNumber(String value)   { DATA_FIELD_DEFS[IX_ORIGINALSLIPNUMBER].copy(value, buffer); }
		String getOriginalSlipNumber()             { return DATA_FIELD_DEFS[IX_ORIGINALSLIPNUMBER].toString(buffer); }
		void setCancelType(boolean cancel)         { DATA_FIELD_DEFS[IX_CANCELTYPE].copy(cancel ? '1' : '0', buffer); }
		String getCancelType()                     { return DATA_FIELD_DEFS[IX_CANCELTYPE].toString(buffer); }
		/**
		 * false writes a space, not '0', so an unset flag reads as blank.
		 */
		void setCampaignFlag(boolean flag)         { DATA_FIELD_DEFS[IX_CAMPAIGNFLAG].copy(flag ? '1' : ' ', buffer); }
		String getCampaignFlag()                   { return DATA_FIELD_DEFS[IX_CAMPAIGNFLAG].toString(buffer); }
		/**
		 * Response fields have getters but no setters; in a request built here they read back as
		 * '0' characters.
		 */
		String getErrorCode()                      { return DATA_FIELD_DEFS[IX_ERRORCODE].toString(buffer); }
		String getSubErrorCode()                   { return DATA_FIELD_DEFS[IX_SUBERRORCODE].toString(buffer); }
		String getAuthNumber()                     { return DATA_FIELD_DEFS[IX_AUTHNUMBER].toString(buffer); }
		String getPriorAmount()                    { return DATA_FIELD_DEFS[IX_PRIORAMOUNT].toString(buffer); }
		String getCurrentAmount()                  { return DATA_FIELD_DEFS[IX_CURRENTAMOUNT].toString(buffer); }
		String getCardStatus()                     { return DATA_FIELD_DEFS[IX_CARDSTATUS].toString(buffer); }
		String getExpiration()                     { return DATA_FIELD_DEFS[IX_EXPIRATION].toString(buffer); }
		String getCampaignAmount()                 { return DATA_FIELD_DEFS[IX_CAMPAIGNAMOUNT].toString(buffer); }
	} // End of Data

	/** 文字列を buffer の offset に書き込み、target サイズまで残りを空白で埋める */
	static void copyAscii(String value, byte[] buffer, int offset, int target) {
		// Bytes come from getBytes with the default charset, but the length comes from
		// value.length(), so the value must be one byte per character and at most target long.
		System.arraycopy(value.getBytes(), 0, buffer, offset, value.length());
		// Pads from the end of the value to the end of the field, e.g. "AB" in the 11-byte
		// CompanyCode leaves 9 spaces.
		for (int i=value.length(); i < target; ++i) {
			buffer[offset+i] = (byte)' ';
		}
	}

	/** 数字を書くために上位を '0' で詰める */
	static void copyNumber(long number, byte[] buffer, int offset, int target) {
		copyNumber(String.valueOf(number), buffer, offset, target);
	}

	static void copyNumber(String number, byte[] buffer, int offset, int target) {

		StringBuilder sb = new StringBuilder(number);
		// Pads on the left, so "42" with target 7 becomes "0000042"; a longer string is not
		// shortened here.
		while (sb.length() < target) {
			sb.insert(0, '0');
		}
		// Copies exactly target bytes, so a string longer than target keeps only its leftmost
		// target characters.
		System.arraycopy(sb.toString().getBytes(), 0, buffer, offset, target);
	}

	StringBuilder add(StringBuilder sb, FieldDef fd) {
		return sb
				.append('"').append(fd.name).append("\":\"")
				.append(new String(data, fd.offset, fd.length)).append("\"");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{\"header\":{");

		for (int i=0; i < HEADER_FIELD_DEFS.length; ++i)
			add(sb, HEADER_FIELD_DEFS[i]).append(',');
		// Drops the comma after the last header pair; this relies on the table being non-empty.
		sb.setLength(sb.length()-1);
		sb.append("},\"data\":{");

		for (int i=0; i < DATA_FIELD_DEFS.length; ++i)
			add(sb, DATA_FIELD_DEFS[i]).append(',');
		// Same comma removal for the data pairs; the unnamed gap bytes never appear in this
		// output.
		sb.setLength(sb.length()-1);
		sb.append("}}");
		return sb.toString();
	}


	/**
	 * Returns exactly the first 368 bytes as text, unlike getMessage, which decodes the whole
	 * array even when a received array is longer.
	 */
	public String toByteString() {
		return new String(data, 0, HEADER_LENGTH + DATA_LENGTH);
	}

}
