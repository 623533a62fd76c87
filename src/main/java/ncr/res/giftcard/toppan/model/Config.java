/*
 * Holds the gift adapter settings as a JAXB-bound object whose root element is Config; each
 * annotated field maps to a child element of the same name. A field whose element is absent keeps
 * its initializer value, or null for strings. The getters and setters read and write those fields
 * directly, except getMyServer, which substitutes a default for an empty value. Nothing here
 * checks ports, timeouts or paths, so callers get whatever the XML held.
 */
package ncr.res.giftcard.toppan.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="Config")
public class Config {

    /**
     * A bare file name with no directory, so the location it is resolved against is decided by the
     * code that loads it.
     */
    public static final String FILENAME = "toppan-gift.xml";

    /**
     * Default for revocatorPort, kept as a public constant so other code can refer to the same
     * fallback port.
     */
    public static final int DEFAULT_REVOCATOR_PORT = 13080;

    /**
     * Int fields use their initializer as the default when the element is missing from the XML.
     */
    @XmlElement(name="serverPort")
    int serverPort = 13000;

    @XmlElement(name="serverAddress")
    String serverAddress;

    @XmlElement(name="companyCode")
    String companyCode;

    @XmlElement(name="identityCode")
    String identityCode;

    @XmlElement(name="connectionTimeout")
    int connectionTimeout = 180000;

    @XmlElement(name="nonActivityTimeout")
    int nonActivityTimeout = 60000;

    @XmlElement(name="responseTimeout")
    int responseTimeout = 30000;

    @XmlElement(name="connectionRetryInterval")
    int connectionRetryInterval = 180000;

    /**
     * Zero is the value kept when the element is absent; nothing in this class interprets it.
     */
    @XmlElement(name="connectionRetryOver")
    int connectionRetryOver = 0;

    @XmlElement(name="revocatorPort")
    int revocatorPort = DEFAULT_REVOCATOR_PORT;

    @XmlElement(name="readInterval")
    int readInterval = 300000;

    @XmlElement(name="myServer")
    String myServer;

    @XmlElement(name="driver")
    String driver;

    @XmlElement(name="jdbc")
    String jdbc;

    @XmlElement(name="user")
    String user;

    @XmlElement(name="password")
    String password;

    @XmlElement(name="iowpath")
    String iowpath;

    @XmlElement(name="snappath")
    String snappath;

    @XmlElement(name="tracepath")
    String tracepath;

    @XmlElement(name="spmpath")
    String spmpath;

    public void setServerPort(int value) { this.serverPort = value; }
    public int getServerPort() { return this.serverPort; }
    public void setServerAddress(String value) { this.serverAddress = value; }
    public String getServerAddress() { return this.serverAddress; }
    public void setCompanyCode(String value) { this.companyCode = value; }
    public String getCompanyCode() { return this.companyCode; }
    public void setIdentityCode(String value) { this.identityCode = value; }
    public String getIdentityCode() { return this.identityCode; }
    public void setConnectionTimeout(int value) { this.connectionTimeout = value; }
    public int getConnectionTimeout() { return this.connectionTimeout; }
    public void setNonActivityTimeout(int value) { this.nonActivityTimeout = value; }
    public int getNonActivityTimeout() { return this.nonActivityTimeout; }
    public void setResponseTimeout(int value) { this.responseTimeout = value; }
    public int getResponseTimeout() { return this.responseTimeout; }
    public void setConnectionRetryInterval(int value) { this.connectionRetryInterval = value; }
    public int getConnectionRetryInterval() { return this.connectionRetryInterval; }
    public void setConnectionRetryOver(int value) { this.connectionRetryOver = value; }
    public int getConnectionRetryOver() { return this.connectionRetryOver; }
    public void setRevocatorPort(int value) { this.revocatorPort = value; }
    public int getRevocatorPort() { return this.revocatorPort; }
    public void setReadInterval(int value) { this.readInterval = value; }
    public int getReadInterval() { return this.readInterval; }
    public void setMyServer(String value) { this.myServer = value; }
    /**
     * Null and the empty string both fall back to "A010"; a value of only spaces is returned
     * unchanged, since only the length is checked.
     */
    public String getMyServer() {
        return (this.myServer == null || this.myServer.length() == 0)
                ? "A010" : this.myServer;
    }
    public void setDriver(String value) { this.driver = value; }
    public String getDriver() { return this.driver; }
    public void setJdbc(String value) { this.jdbc = value; }
    public String getJdbc() { return this.jdbc; }
    public void setUser(String value) { this.user = value; }
    public String getUser() { return this.user; }
    public void setPassword(String value) { this.password = value; }
    public String getPassword() { return this.password; }
    public void setIowpath(String value) { this.iowpath = value; }
    public String getIowpath() { return this.iowpath; }
    public void setSnappath(String value) { this.snappath = value; }
    public String getSnappath() { return this.snappath; }
    public void setTracepath(String value) { this.tracepath = value; }
    public String getTracepath() { return this.tracepath; }
    public void setSpmpath(String value) { this.spmpath = value; }
    public String getSpmpath() { return this.spmpath; }
}
