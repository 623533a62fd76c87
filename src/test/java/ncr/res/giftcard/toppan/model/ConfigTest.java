/*
 * Reads the settings with JAXB, once from the project's settings file and once from a short inline
 * document. This checks both the configured values and the defaults kept by elements that are left
 * out.
 */
package ncr.res.giftcard.toppan.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.StringReader;

import javax.xml.bind.JAXB;

import org.junit.Test;

public class ConfigTest {

    @Test
    public void readsTheSettingsFile() {
        Config config = JAXB.unmarshal(new File("conf", Config.FILENAME), Config.class);
        assertEquals("localhost", config.getServerAddress());
        assertEquals(13000, config.getServerPort());
        assertEquals("12345678901", config.getCompanyCode());
        assertEquals("GC", config.getIdentityCode());
        assertEquals(2, config.getConnectionRetryOver());
        assertEquals("POS1", config.getMyServer());
        assertEquals("target", config.getIowpath());
    }

    @Test
    public void absentElementsKeepTheirDefaultsAndABlankMyServerReadsA010() {
        // Only companyCode and an empty myServer are given. Absent elements keep their field
        // defaults: null address, port 13000, retry interval 180000 and retry over 0. The empty
        // myServer reads back as A010.
        Config config = JAXB.unmarshal(new StringReader(
                "<Config><companyCode>1</companyCode><myServer></myServer></Config>"), Config.class);
        assertEquals("1", config.getCompanyCode());
        assertNull(config.getServerAddress());
        assertEquals(13000, config.getServerPort());
        assertEquals(180000, config.getConnectionRetryInterval());
        assertEquals(0, config.getConnectionRetryOver());
        assertEquals(Config.DEFAULT_REVOCATOR_PORT, config.getRevocatorPort());
        assertEquals("A010", config.getMyServer());
    }
}
