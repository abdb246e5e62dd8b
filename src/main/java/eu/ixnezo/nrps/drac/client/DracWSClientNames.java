package eu.ixnezo.nrps.drac.client;

/**
 * Names for the various fields in the <code>.properties</code> file
 * for the drac network service client.
 */
public interface DracWSClientNames{

	/**
	 * Key for the logger name, read only by the default constructor.
	 */
	public static final String DRAC_CLIENT_LOGGER = "dracClientLogger";

	// credentials
	public static final String USER_ID = "userId";
	public static final String PASSWORD = "password";

	public static final String SOURCE_TNA= "sourceTna";
	public static final String TARGET_TNA= "targetTna";

	// service locations
	/**
	 * Is the value of 'serviceLocation' in the <code>adapter.properties</code> file
	 */
	public static final String SERVICE_LOCATION = "serviceLocation";
	/**
	 * Parsed as a long and used as milliseconds for both the authentication timer and stub calls.
	 */
	public static final String TIMEOUT = "timeout";
	/** Path to Java KeyStore file */
	public static final String SSL_TRUST_STORE = "javax.net.ssl.trustStore";



}
