/*
 * Wraps three generated DRAC web-service stubs behind methods that first authenticate with the
 * caller's credentials and then forward the request to a stub. A constructor loads a
 * ResourceBundle, either the "adapter" bundle or one passed in, and sets up the logger. It then
 * reads the timeout, sets JVM-wide SSL properties and builds the stubs, whose endpoints are the
 * serviceLocation value followed by each service name. Each public call builds an authentication
 * document from the credentials and passes it to authenticate, which runs the login on a worker
 * thread while a SimpleTimer thread measures the same timeout. The stub fields and timeout are set
 * once during construction and shared by every call; a failed setup step is logged and leaves its
 * fields null or zero.
 */
package eu.ixnezo.nrps.drac.client;

import com.nortel.optical.drac.client.ws.networkmonitoringservice.v2_0_0.NetworkMonitoringServiceFaultException;
import com.nortel.optical.drac.client.ws.networkmonitoringservice.v2_0_0.NetworkMonitoringServiceStub;
import com.nortel.optical.drac.client.ws.resourceallocationandschedulingservice.v2_0_0.ResourceAllocationAndSchedulingServiceFaultException;
import com.nortel.optical.drac.client.ws.resourceallocationandschedulingservice.v2_0_0.ResourceAllocationAndSchedulingServiceStub;
import com.nortel.optical.drac.client.ws.systemmonitoringservice.v2_0_0.SystemMonitoringServiceStub;
import com.nortel.www.drac._2007._07._03.ws.ct.draccommontypes.AuthenticationRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.ct.draccommontypes.CompletionResponseDocument;
import com.nortel.www.drac._2007._07._03.ws.ct.draccommontypes.CredentialsDocument;
import com.nortel.www.drac._2007._07._03.ws.networkmonitoringservicetypes.QueryEndpointRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.networkmonitoringservicetypes.QueryEndpointResponseDocument;
import com.nortel.www.drac._2007._07._03.ws.networkmonitoringservicetypes.QueryEndpointsRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.networkmonitoringservicetypes.QueryEndpointsResponseDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.AddReservationOccurrenceRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.AddReservationOccurrenceResponseDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.CancelReservationScheduleRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.CreateReservationScheduleRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.CreateReservationScheduleResponseDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.QueryPathAvailabilityRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.QueryReservationOccurrenceRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.QueryReservationOccurrenceResponseDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.QueryReservationScheduleRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.QueryReservationScheduleResponseDocument;

import eu.ixnezo.nrps.drac.adapter.transformation.Names;

import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ResourceBundle;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.NOPLogger;
import org.apache.log4j.spi.NOPLoggerRepository;
import org.w3c.dom.Element;

/**
 * Implementation of the functional methods of the Drac client
 */
public class DracWSClient implements DracWSClientNames, Names {

	// drac client fields
	/** Properties used to configure the client */
	private ResourceBundle properties = null;

	/** log4j logger */
	private Logger logger = null;

	/** Low level drac web-service client */
	private NetworkMonitoringServiceStub dracNetworkMonitoringClient = null;

	/**
	 * Stub for the resource allocation and scheduling service; it receives the reservation
	 * operations and the authentication calls of most public methods, and is built in
	 * initializeDracNetworkServiceClients.
	 */
	private ResourceAllocationAndSchedulingServiceStub dracResourceAllocationClient = null;

	/**
	 * Stub for the system monitoring service; it only gets its endpoint and timeout set, and no
	 * branch in authenticate calls it.
	 */
	private SystemMonitoringServiceStub dracSystemMonitoringClient = null;

	/**
	 * Timeout value for awaiting response from drac service client (in milliseconds)
	 */
	private long timeout = 0;

	/** Java KeyStore file */
	private String certificateTrustStore = null;
	/**
	 * Value read from the bundle's "javax.net.debug" key and copied into the JVM-wide system
	 * property of the same name by initializeCredentials.
	 */
	private String javaxNetDebug = null;


	//drac client constants
	private static final String NETWORK_MONITORING_SERVICE = "NETWORK_MONITORING_SERVICE";
	/**
	 * Selector strings passed to authenticate, where the worker thread compares them with equals
	 * to pick which stub receives the authentication request.
	 */
	private static final String RESOURCE_ALLOCATION_AND_SCHEDULING_SERVICE =
			"RESOURCE_ALLOCATION_AND_SCHEDULING_SERVICE";
	/**
	 * No branch in authenticate handles this selector, so passing it would make the worker throw
	 * and the call end in a failure exception.
	 */
	private static final String SYSTEM_MONITORING_SERVICE = "SYSTEM_MONITORING_SERVICE";

	// Methods: Constructors and initialisers

	/**
	 * Constructor. Will initialize using default log4j settings and default properties.
	 */
	public DracWSClient() {
        // Loads the "adapter" bundle itself, and this path never throws, so setup failures show
        // only as console or log messages and null stubs.
        defaultInit();
    }

	/**
	 * Constructor that initializes the client from the given ResourceBundle.
	 */
	public DracWSClient(ResourceBundle resourceBundle)throws Exception {
          // A null bundle is rejected here, before initialize would dereference it.
          if(resourceBundle==null){
          throw new Exception("DracWSClient constructor could not be initialized. Recieved properties: "+resourceBundle);
          }
          // Same setup order as defaultInit, but the logger name comes from the "adapterLogger"
          // key instead of DRAC_CLIENT_LOGGER.
          initialize(resourceBundle);
	}

	// Methods: Functional API of the client

	/** Fetches the end-point that is part of the query */
	public QueryEndpointResponseDocument queryEndpoint(QueryEndpointRequestDocument
		     queryEndpointRequest, CredentialsDocument credentialsDoc)
         		    	 throws RemoteException, NetworkMonitoringServiceFaultException {

		// Both a false result and any exception from authenticate end in a RemoteException whose
		// cause is the original exception, so callers see one exception type for every login
		// failure.
		try {
		    AuthenticationRequestDocument authRequest = createDracServiceAuthenticationRequestDocument(credentialsDoc);
		    boolean authOk=authenticate(authRequest,timeout,RESOURCE_ALLOCATION_AND_SCHEDULING_SERVICE);
		    if (!authOk)throw new Exception("Could not authenticate to DRAC web service");
		} catch (Exception e) {
			String message = "Could not authenticate to DRAC web service";
			RemoteException remoteException = new RemoteException(message, e);
			throw(remoteException);
		}

		// Reached only after authentication succeeded; stub faults and remote errors from this
		// call pass straight to the caller.
		QueryEndpointResponseDocument resp =
			this.dracNetworkMonitoringClient.queryEndpoint(queryEndpointRequest, credentialsDoc);
		return resp;
	}

	/** Fetches all end-points from the network */
	public QueryEndpointsResponseDocument queryEndpoints(QueryEndpointsRequestDocument
		        queryEndpointsRequestDoc, CredentialsDocument credentialsDoc)
                                                   throws RemoteException ,
                                                          NetworkMonitoringServiceFaultException{

		// Here authentication goes through the network monitoring stub, the only public method
		// that selects it.
		try {
	    	AuthenticationRequestDocument authRequest = createDracServiceAuthenticationRequestDocument(credentialsDoc);
	    	boolean authOk=authenticate(authRequest,timeout,NETWORK_MONITORING_SERVICE);
		    if (!authOk){
		    	throw new RemoteException("Could not authenticate to DRAC web service.");
		    }

		}catch (Exception e) {
			String message = "Could not authenticate to DRAC web service";
			RemoteException remoteException = new RemoteException(message, e);
			throw(remoteException);
		}

		// Credentials are sent again with the request itself; authentication only gates whether
		// the call is made.
		QueryEndpointsResponseDocument resp =
			dracNetworkMonitoringClient.queryEndpoints(queryEndpointsRequestDoc, credentialsDoc);

		return resp;
	}

	/** Creates a reservation schedule */
	public CreateReservationScheduleResponseDocument createReservationSchedule(
		    	   CreateReservationScheduleRequestDocument createReservationScheduleRequest,
		    	                                     CredentialsDocument credentialsDoc)
		    	                            throws RemoteException ,
		    	                                   ResourceAllocationAndSchedulingServiceFaultException {
		logger.debug("DracWSClient METHOD - createReservationSchedule -");
		// The authentication document is built outside the try, so an exception while building it
		// is not converted into a RemoteException.
		AuthenticationRequestDocument authRequest = createDracServiceAuthenticationRequestDocument(credentialsDoc);
		try {
			boolean authOk=authenticate(authRequest,timeout,RESOURCE_ALLOCATION_AND_SCHEDULING_SERVICE);
			if (!authOk)throw new RemoteException("Could not authenticate to DRAC web service.");
		}catch (Exception e) {
			String message = "Could not authenticate to DRAC web service.";
			// The cause's message is appended; for a timeout the text becomes "Could not
			// authenticate to DRAC web service. Authentication timeout has occurred. " followed by
			// the worker's failure message.
			message += " "+e.getMessage();
			RemoteException remoteException = new RemoteException(message, e);
			throw(remoteException);
		}
		// Logs the whole request document through its string form at debug level.
		logger.debug("Requesting Drac for reservation:\n"+createReservationScheduleRequest);
		CreateReservationScheduleResponseDocument resp =
			dracResourceAllocationClient.createReservationSchedule(
										createReservationScheduleRequest, credentialsDoc);
		return resp;
	}


	/**
	 * Adds an occurrence to a reservation: authenticates through the resource allocation stub and
	 * returns the stub's result directly.
	 */
	public AddReservationOccurrenceResponseDocument addReservationOccurrence(
			AddReservationOccurrenceRequestDocument addReservationOccurrenceRequestDoc,
			CredentialsDocument credentialsDocument)
                      throws RemoteException, ResourceAllocationAndSchedulingServiceFaultException {

		try {
			AuthenticationRequestDocument authRequest = createDracServiceAuthenticationRequestDocument(credentialsDocument);
			boolean authOk=authenticate(authRequest,timeout,RESOURCE_ALLOCATION_AND_SCHEDULING_SERVICE);
			if (!authOk)throw new RemoteException("Could not authenticate to DRAC web service.");
		}catch (Exception e) {
			String message = "Could not authenticate to DRAC web service";
			RemoteException remoteException = new RemoteException(message, e);
			throw(remoteException);
		}

		// Stub faults propagate unchanged as ResourceAllocationAndSchedulingServiceFaultException.
		return dracResourceAllocationClient.addReservationOccurrence(addReservationOccurrenceRequestDoc,credentialsDocument);
	}



	/**
	 * Queries a reservation schedule: logs the request, authenticates, then forwards to the
	 * resource allocation stub.
	 */
	public QueryReservationScheduleResponseDocument queryReservationSchedule(
		    	 QueryReservationScheduleRequestDocument queryReservationScheduleRequestDoc,
		    	 CredentialsDocument credentialsDoc)
		    	                                	throws RemoteException,
		    	                                       ResourceAllocationAndSchedulingServiceFaultException {
		// Prefix for the debug line below, ending in a newline so the request document starts on
		// its own line.
		final String METHODNAME="- DracWSClient - queryReservationSchedule:\n";

		logger.debug(METHODNAME+queryReservationScheduleRequestDoc);
	    AuthenticationRequestDocument authRequest = createDracServiceAuthenticationRequestDocument(credentialsDoc);
		try {
			boolean auth=authenticate(authRequest,timeout,RESOURCE_ALLOCATION_AND_SCHEDULING_SERVICE);
			if (!auth)throw new RemoteException("Could not authenticate to DRAC web service.");
		}catch (Exception e) {
			String message = "Could not authenticate to DRAC web service";
			RemoteException remoteException = new RemoteException(message, e);
			throw(remoteException);
		}
		logger.debug("- Drac client stub - requesting for reservation status:\n"+queryReservationScheduleRequestDoc);
		QueryReservationScheduleResponseDocument resp =
			dracResourceAllocationClient.queryReservationSchedule(
					queryReservationScheduleRequestDoc, credentialsDoc);
		return resp;
	}

	/** Use this method to determine if the reservation could be made successfully. */
	public QueryReservationOccurrenceResponseDocument queryReservationOccurrence(
        	   QueryReservationOccurrenceRequestDocument
		                                         queryReservationOccurrenceRequestDoc,
		                                                CredentialsDocument credentialsDoc)
                                                                throws RemoteException,
                                                                       ResourceAllocationAndSchedulingServiceFaultException {
		// Request is logged before authentication, so it appears in the debug log even when login
		// fails.
		logger.debug("- DracWSClient - queryReservationOccurrence:\n"+queryReservationOccurrenceRequestDoc);
		AuthenticationRequestDocument authRequest = createDracServiceAuthenticationRequestDocument(credentialsDoc);
		try {
			boolean auth=authenticate(authRequest,timeout,RESOURCE_ALLOCATION_AND_SCHEDULING_SERVICE);
			if (!auth)throw new RemoteException("Could not authenticate to DRAC web service.");
		}catch (Exception e) {
			String message = "Could not authenticate to DRAC web service";
			RemoteException remoteException = new RemoteException(message, e);
			throw(remoteException);
		}
		logger.debug("- Drac client stub - requesting for occurrence status:\n"+queryReservationOccurrenceRequestDoc);
		QueryReservationOccurrenceResponseDocument resp =
			dracResourceAllocationClient.queryReservationOccurrence(
					                queryReservationOccurrenceRequestDoc, credentialsDoc);
		return resp;
	}

	/**
	 * Returns the generic completion document rather than a dedicated response type.
	 */
	public CompletionResponseDocument queryPathAvailability(
		                         QueryPathAvailabilityRequestDocument
		                                                    queryPathAvailabilityRequestDoc,
		                                             CredentialsDocument credentialsDoc)
		                                                            throws RemoteException,
                                                                  ResourceAllocationAndSchedulingServiceFaultException {
		logger.debug("- DracWSClient - queryPathAvailability:\n"+queryPathAvailabilityRequestDoc);

		AuthenticationRequestDocument authRequest = createDracServiceAuthenticationRequestDocument(credentialsDoc);
		try {
			boolean auth=authenticate(authRequest,timeout,RESOURCE_ALLOCATION_AND_SCHEDULING_SERVICE);
			if (!auth)throw new RemoteException("Could not authenticate to DRAC web service.");
		}catch (Exception e) {
			String message = "Could not authenticate to DRAC web service";
			RemoteException remoteException = new RemoteException(message, e);
			throw(remoteException);
		}
		logger.debug("- Drac client stub - requesting for availability:\n"+queryPathAvailabilityRequestDoc);
		CompletionResponseDocument resp =
			dracResourceAllocationClient.queryPathAvailability(queryPathAvailabilityRequestDoc, credentialsDoc);
		return resp;
	}

	/**
	 * Cancels a reservation schedule after authenticating; the result is the generic completion
	 * document.
	 */
	public CompletionResponseDocument cancelReservationSchedule(
		    	  CancelReservationScheduleRequestDocument
		    	                                          cancelReservationScheduleRequestDoc,
		    	                                     CredentialsDocument credentialsDoc)
		    	                                                    throws RemoteException,
		    	                                                           ResourceAllocationAndSchedulingServiceFaultException {
		logger.debug("- DracWSClient - cancelReservationSchedule:\n"+cancelReservationScheduleRequestDoc);

		AuthenticationRequestDocument authRequest = createDracServiceAuthenticationRequestDocument(credentialsDoc);
		try {
			boolean auth = authenticate(authRequest,timeout,RESOURCE_ALLOCATION_AND_SCHEDULING_SERVICE);
			if (!auth)throw new RemoteException("Could not authenticate to DRAC web service.");
		}catch (Exception e) {
			String message = "Could not authenticate to DRAC web service";
			RemoteException remoteException = new RemoteException(message, e);
			throw(remoteException);
		}
		logger.debug("- Drac client stub - requesting cancelation of reservation schedule:\n"+cancelReservationScheduleRequestDoc);
		CompletionResponseDocument resp =

			dracResourceAllocationClient.
		                       cancelReservationSchedule(cancelReservationScheduleRequestDoc, credentialsDoc);
		return resp;
	}



// Private methods not part of drac client API



	private boolean authenticate(AuthenticationRequestDocument authRequest, final long timeout, final String service)
    throws Exception{


		// The timer starts before the worker, so the timeout also covers thread start-up; it
		// sleeps for timeout milliseconds and then sets its finished flag.
		SimpleTimer timer= new SimpleTimer(timeout);
		timer.start();


		// Local thread class that uses the enclosing client's logger and stub fields, makes one
		// blocking authenticate call, records the success or the exception message, and sets done
		// last.
		class TimedAuthentication extends Thread{

			AuthenticationRequestDocument authRequest=null;
			/**
			 * authOk and failureMessage are plain fields written before the volatile done, so a
			 * reader that sees done as true also sees their final values.
			 */
			boolean authOk=false;
			volatile boolean done=false;
			String service="";
			String failureMessage="";


			TimedAuthentication(AuthenticationRequestDocument ar,String service){
				authRequest=ar;
				this.service=service;
			}

			/**
			 * Every exception is caught inside run, so the thread never dies with an uncaught
			 * exception and always reaches the done assignment.
			 */
			public void run() {
				try {
					logger.debug("Calling service for authentication ...");
					// Chooses the stub by selector string; the resource allocation branch serves
					// every public method except queryEndpoints.
					if(NETWORK_MONITORING_SERVICE.equals(service)){
						dracNetworkMonitoringClient.authenticate(authRequest);
					}
					else if(RESOURCE_ALLOCATION_AND_SCHEDULING_SERVICE.equals(service)){
						dracResourceAllocationClient.authenticate(authRequest);
					}
					else {
						// This RuntimeException is caught by the final catch below and becomes
						// failureMessage instead of escaping the thread.
						throw new RuntimeException("Authentication at dracSystemMonitoringClient not yet implemented.");
					}
					// Success is inferred only from the stub call returning without an exception;
					// the call's return value is not inspected.
					authOk = true;
					logger.debug("OK - Authentication successful.");
				} catch (NullPointerException e) {
					failureMessage="Problem reaching service: Check your credentials, the service uri, or service may be down: \n"+e.getMessage();
					logger.debug("Problem while authenticating to service: ", e);
				} catch (java.rmi.RemoteException e) {
					failureMessage="Problem reaching service: Check your credentials, the service uri, or service may be down: \n"+e.getMessage();
					logger.debug("Problem while authenticating to service: ", e);
				} catch (com.nortel.optical.drac.client.ws.networkmonitoringservice.v2_0_0.NetworkMonitoringServiceFaultException e){
					failureMessage="Problem reaching service: Check your credentials, the service uri, or service may be down: \n"+e.getMessage();
					logger.debug("Problem while authenticating to service: ", e);
				}
				 catch (com.nortel.optical.drac.client.ws.resourceallocationandschedulingservice.v2_0_0.ResourceAllocationAndSchedulingServiceFaultException e){
					 failureMessage="Problem reaching service: Check your credentials, the service uri, or service may be down: \n"+e.getMessage();
					logger.debug("Problem while authenticating to service: ", e);
				}
				catch (Exception e){
					failureMessage="Problem reaching service: Check your credentials, the service uri, or service may be down: \n"+e.getMessage();
					logger.debug("Problem while authenticating to service: ", e);
				}

				// Set after every outcome; this is the flag the waiting loop polls.
				done = true;
			}

			/**
			 * Only meaningful once isFinished is true; before that it reads false.
			 */
			protected boolean isSuccessful(){
				return authOk;
			}
			protected boolean isFinished(){
				return done;
			}

		}

		// The worker is never interrupted, so a hung stub call keeps its thread running after
		// authenticate has already thrown.
		TimedAuthentication timedAuthentication=new TimedAuthentication(authRequest, service);
		timedAuthentication.start();

	// Busy-wait until either the timer expires or the authentication thread completes
	while(!timer.isFinished()&&!timedAuthentication.isFinished()){
	}
	// Gives a timeout exception
	if( !timedAuthentication.isFinished() ){
		// Reached only while the authentication thread is still running, so failureMessage is
		// usually still empty.
		logger.debug("timer.isFinished="+timer.isFinished()+" timedAuthentication.isSuccessful="+timedAuthentication.isSuccessful());
		// With a timeout of 5000, a worker still blocked after 5 seconds leads here, and the
		// exception text is "Authentication timeout has occurred. " plus whatever message the
		// worker has stored.
		logger.debug("Authentication timeout has occurred.");
		String fm=timedAuthentication.failureMessage;
		timedAuthentication=null;
		throw new Exception("Authentication timeout has occurred. "+fm);
	}
	else
	{  // We got a response and must inspect if we are authenticated
		// The thread finished, even if the timer ran out at the same time: success returns true,
		// and failure rethrows the thread's message.
		if(timedAuthentication.isSuccessful()){
			// Dropping the local reference does not stop the timer thread; it keeps sleeping until
			// its timeout elapses.
			timer=null;
		}
		else{
			String fm=timedAuthentication.failureMessage;
			timedAuthentication=null;
			// The public callers wrap this Exception in a RemoteException, keeping it as the
			// cause.
			throw new Exception(fm);
		}
	}
	// Reached only on success, so the method returns true or throws and never returns false.
	return true;
	}






	/**
	 *  Initializes the client from the given ResourceBundle.
	 */
	private void initialize(ResourceBundle resourceBundle) {
		// ResourceBundle.getString throws MissingResourceException for an absent key, so a missing
		// adapterLogger key goes to the catch, and logger then drops every message.
		this.properties=resourceBundle;

		// The console warning names a different key than the one actually read.
		try {
			if (this.properties.getString("adapterLogger") == null) {
				System.out.println("WARNING - log4j logging for Drac client" +
								   " wrapper not enabled. You should set '" +
								   "dracClientWrapperLogger" +
								   "' property in isolation.properties file.");
			}
			// Logger.getLogger returns the named log4j logger, creating it if needed, so logging
			// follows the log4j configuration for that name.
			logger = Logger.getLogger(this.properties.getString("adapterLogger"));
		} catch (Exception e) {
			System.out.println("WARNING - log4j logging for Drac client wrapper" +
							   " not enabled");
		}
		// A NOP logger stands in whenever the lookup failed, so every later method can call logger
		// without a null check.
		if (logger == null) {
			System.out.println("WARNING - log4j logging for Drac client wrapper " +
							   "not enabled. log4j properties file can be found" +
							   " in classes dir.");
			logger = new NOPLogger(new NOPLoggerRepository(), getClass().getName());
		} else {
			logger.info("log4j logging for Drac client wrapper" +
			                         " enabled. log4j properties file can be found" +
			                         " in classes dir.");
		}
		// Order matters: the logger must exist because these steps log, and the timeout must be
		// parsed before the stubs copy it into their options.
		initializeDracWSClient();
		initializeCredentials();
		initializeDracNetworkServiceClients();

	}

	/**
	 *  Initializes the client using the adapter.properties file.
	 */
	private void defaultInit() {
		// If the bundle fails to load, properties stays null and the getString below throws into
		// the catch, which leaves the NOP logger in place.
		loadProperties();
		try {
			logger =
				Logger.getLogger(properties.getString(DRAC_CLIENT_LOGGER));
		} catch (Exception e) {
			System.out.println(
				                 "WARNING - log4j logging for Drac client not " +
				                 "enabled");
		}
		if (logger == null) {
			System.out.println(
				            "WARNING - log4j logging for Drac client not " +
			                "enabled. log4j properties file can be found in " +
			                "classes dir.");
			logger = new NOPLogger(new NOPLoggerRepository(), getClass().getName());
		} else {
			logger.info(
				            "log4j logging for Drac client enabled. " +
				            "log4j properties file can be found in " +
				            "classes dir.");
		}
		// Same three setup steps and order as initialize.
		initializeDracWSClient();
		initializeCredentials();
		initializeDracNetworkServiceClients();

	}


	/** Loads properties to program memory */
	private void loadProperties() {
		try {
			// Looks up the "adapter" bundle with the default locale and class loader; a missing
			// bundle throws MissingResourceException, handled below.
			properties = ResourceBundle.getBundle("adapter");
			// logger is still null while defaultInit runs this, so the console branch is the one
			// taken from the constructor.
			if (logger == null) {
				System.out.println(
					"OK - Drac client properties loaded");
			} else {
				logger.info("OK - Drac client properties loaded");
			}
		} catch (Exception e) {
			if (logger == null) {
				System.out.println(
					"Exception in loadProperties() == " + e);
				if (properties != null && properties.getKeys() == null) {
					System.out.println(
						"WARNING - properties file is empty");
				}
			} else {
				logger.error("Exception in loadProperties() == " + e);
				if (properties != null && properties.getKeys() == null) {
					logger.error("WARNING - properties file is empty");
				}

			}
		}
	}

	/** Initializes drac wrapper client state */
	private void initializeDracWSClient() {
		try{
		// Init timeout value
		timeout = Long.parseLong(properties.getString(TIMEOUT));
		// The same value goes to Thread.sleep and setTimeOutInMilliSeconds, so it is used as
		// milliseconds.
		logger.info("Using timeout of: "+timeout +" sec.");
		}catch(Exception e){
			logger.fatal("Couldn't initialize DRAC client.\n",e);
		}
	}





	/** Sets various java parmeters (using System.setPropertyMethod() for drac client communications to work */
	private void initializeCredentials(){
		try{
		// Sets JVM-wide properties, which affect every TLS connection in the process. Both share
		// one try, so a missing trust store key also skips the debug property.
		certificateTrustStore = properties.getString(SSL_TRUST_STORE);
		System.setProperty(SSL_TRUST_STORE, certificateTrustStore);
		javaxNetDebug=properties.getString("javax.net.debug");
		System.setProperty("javax.net.debug", javaxNetDebug);
		logger.info("DRAC network adapter's credentials initialized.");
		}catch(Exception e){
			logger.fatal("Couldn't initialize credentials.\n",e);
		}
	}


	/** Initializes drac web service client state */
	private void initializeDracNetworkServiceClients(){
		try{
			// Init all the endpoints
			String resourceAllocationEndPoint =
				getTargetEPR(
		   				"ResourceAllocationAndSchedulingService", properties).getAddress();
			String networkMonitoringEndPoint =
				getTargetEPR(
		   				"NetworkMonitoringService", properties).getAddress();
			String systemMonitoringEndPoint =
				getTargetEPR(
		   				"SystemMonitoringService", properties).getAddress();

			 // Create the web service client stubs
			 dracResourceAllocationClient =
				 new ResourceAllocationAndSchedulingServiceStub(resourceAllocationEndPoint);
			 // Same limit the authentication timer uses, so login and the forwarded request are
			 // both bounded by one configured value.
			 dracResourceAllocationClient._getServiceClient().getOptions().setTimeOutInMilliSeconds(timeout);
			 dracNetworkMonitoringClient =
				 new NetworkMonitoringServiceStub(networkMonitoringEndPoint);
			 dracNetworkMonitoringClient._getServiceClient().getOptions().setTimeOutInMilliSeconds(timeout);
			 dracSystemMonitoringClient =
				 new SystemMonitoringServiceStub(systemMonitoringEndPoint);
			 dracSystemMonitoringClient._getServiceClient().getOptions().setTimeOutInMilliSeconds(timeout);
			 logger.info("DRAC controller web service client initialization " +
						 "successful.");


		}catch(Exception e){
			// One failure skips the remaining steps; if the resource allocation stub cannot be
			// built, the other two stay null and their calls fail during authentication.
			logger.fatal("Couldn't properly initiate DRAC controller web service client.\n",e);
		}

	}


	/** Infers EPR for drac web service from the given properties */
	private EndpointReference getTargetEPR(
		    	                           String targetWebServiceType,
		    	                           ResourceBundle properties)throws
                                         Exception {
		// Plain concatenation with no separator added, so serviceLocation must already end with
		// whatever separator the URL needs.
		StringBuffer serviceEPStr = new StringBuffer();
		serviceEPStr.append(properties.getString(SERVICE_LOCATION));
		serviceEPStr.append(targetWebServiceType);

		EndpointReference targetEPR =
			new EndpointReference(serviceEPStr.toString());
		return targetEPR;
	}

	/**
	 * Creates a DRAC authentication request document populated with the given credentials.
	 *
	 * @return authRequestDocument The authentication request document.
	 */
	private AuthenticationRequestDocument
		    createDracServiceAuthenticationRequestDocument(CredentialsDocument credentialsDoc){

	    final AuthenticationRequestDocument authRequestDoc =
			AuthenticationRequestDocument.Factory.newInstance();

		final AuthenticationRequestDocument.AuthenticationRequest authRequest =
			authRequestDoc.addNewAuthenticationRequest();
		// Creates the empty credentials element that the next two lines fill through
		// getCredentials.
		authRequest.addNewCredentials();

		// Only the user id and certificate are copied from the caller's credentials document into
		// the authentication request.
		authRequest.getCredentials().setUserId(credentialsDoc.getCredentials().getUserId());

		authRequest.getCredentials().setCertificate(credentialsDoc.getCredentials().getCertificate());

		authRequestDoc.setAuthenticationRequest(authRequest);
		return authRequestDoc;
	}

	/**
	 * Serialises a DOM element with an indenting identity transformer and writes the text to the
	 * info log.
	 */
	private void printElement(Element el) {
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t = tf.newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter wr = new StringWriter();
			StreamResult result = new StreamResult(wr);
			Source source = new DOMSource(el);
			t.transform(source, result);
			logger.info("Reservation-WS (MyCapability) recieved the following element:");
			logger.info(wr.toString());
		} catch (Exception ex) {
			// Transformer failures are printed to standard error rather than the logger.
			ex.printStackTrace();
		}

	}


	/**
	 * Very simple timer class. Note that this class should not be reused, as the thread
	 * that does the timing cannot be restarted by calling t.start().
	 */
	private class SimpleTimer extends Thread{

		/**
		 * Milliseconds to sleep before reporting finished; set once in the constructor.
		 */
		private long timeout;
		/**
		 * Volatile so the busy-wait loop in authenticate, running on another thread, sees the
		 * change.
		 */
		volatile boolean finished=false;

		public SimpleTimer(long timeout) {
		this.timeout=timeout;
		}

		public void run() {
			try {
				// If the sleep is interrupted, finished stays false; nothing in this class
				// interrupts the timer.
				sleep(timeout);
				finished=true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public boolean isFinished() {
			return finished;
		}
	}
	}
