package eu.ixnezo.nrps.drac.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nortel.optical.drac.client.ws.resourceallocationandschedulingservice.v2_0_0.ResourceAllocationAndSchedulingServiceFaultException;
import com.nortel.www.drac._2007._07._03.ws.ct.draccommontypes.CredentialsDocument;
import com.nortel.www.drac._2007._07._03.ws.ct.draccommontypes.ValidCompletionTypeT;
import com.nortel.www.drac._2007._07._03.ws.networkmonitoringservicetypes.QueryEndpointRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.networkmonitoringservicetypes.QueryEndpointsRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.CancelReservationScheduleRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.CreateReservationScheduleRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.QueryPathAvailabilityRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.QueryReservationScheduleResponseDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.ValidReservationOcurrenceStatusT;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.ValidReservationScheduleStatusT;

import eu.ixnezo.nrps.drac.adapter.transformation.Transformation;
import eu.ixnezo.nrps.drac.adapter.transformation.TransformationTest;
import eu.ixnezo.nrps.drac.standin.ControllerStandIn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DracWSClientTest {

	private static ControllerStandIn standIn;
	private static String serviceLocation;
	private static DracWSClient client;
	private static Transformation transformation;
	private static CredentialsDocument credentials;

	@BeforeClass
	public static void startStandIn() throws Exception {
		standIn = new ControllerStandIn();
		serviceLocation = "http://localhost:" + standIn.start(0) + "/axis2/services/";
		// A timeout of 5000; reportsAuthenticationFailures lowers it to 1000 so that a silent
		// server times out.
		client = new DracWSClient(bundle(serviceLocation, "5000"));
		transformation = new Transformation(ResourceBundle.getBundle("isolation"), Logger.getLogger("adapter"));
		// changeit must match the certificate in controller-standin.properties; any other value
		// fails authentication.
		credentials = credentials("changeit");
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	/** The isolation bundle, pointed at another service location and timeout, without the keys given. */
	static ResourceBundle bundle(String serviceLocation, String timeout, String... without) throws IOException {
		// Starts from isolation.properties, so every key not overridden or removed matches the
		// real bundle.
		Properties p = new Properties();
		p.load(DracWSClientTest.class.getResourceAsStream("/isolation.properties"));
		p.setProperty("serviceLocation", serviceLocation);
		p.setProperty("timeout", timeout);
		// Removing from keySet removes the entries from the Properties. A removed key then makes
		// getString throw MissingResourceException, since handleGetObject returns null and this
		// bundle has no parent.
		p.keySet().removeAll(Arrays.asList(without));
		return new ResourceBundle() {
			protected Object handleGetObject(String key) {
				return p.getProperty(key);
			}

			public Enumeration<String> getKeys() {
				return Collections.enumeration(p.stringPropertyNames());
			}
		};
	}

	static CredentialsDocument credentials(String password) {
		CredentialsDocument doc = CredentialsDocument.Factory.newInstance();
		doc.addNewCredentials().setUserId("admin");
		doc.getCredentials().setCertificate(password);
		return doc;
	}

	/**
	 * Always from amsterdam, one hour long, at maxBW 622; only the target and start vary.
	 */
	private static CreateReservationScheduleRequestDocument request(String target, GregorianCalendar start) throws Exception {
		return transformation.drac_createReservationScheduleRequestDocument(
				TransformationTest.serviceConstraint(start, 3600), TransformationTest.connectionConstraint("amsterdam", target), "test");
	}

	private static String create(String target, GregorianCalendar start) throws Exception {
		return client.createReservationSchedule(request(target, start), credentials)
				.getCreateReservationScheduleResponse().getReservationScheduleId();
	}

	private static QueryReservationScheduleResponseDocument.QueryReservationScheduleResponse querySchedule(String id)
			throws Exception {
		return client.queryReservationSchedule(transformation.drac_queryReservationScheduleRequestDocument(id), credentials)
				.getQueryReservationScheduleResponse();
	}

	/**
	 * Now plus whole days at the same time of day, so bookings on different days cannot overlap.
	 */
	private static GregorianCalendar daysFromNow(int days) {
		GregorianCalendar c = new GregorianCalendar();
		c.add(GregorianCalendar.DAY_OF_MONTH, days);
		return c;
	}

	@Test
	public void constructorsConfigureTheClient() throws Exception {
		ResourceBundle adapter = ResourceBundle.getBundle("adapter");
		ControllerStandIn defaultStandIn = new ControllerStandIn();
		defaultStandIn.start(Integer.parseInt(adapter.getString("serviceLocation").replaceAll(".*:(\\d+)/.*", "$1")));
		try {
			QueryEndpointsRequestDocument request = QueryEndpointsRequestDocument.Factory.newInstance();
			request.addNewQueryEndpointsRequest();
			assertEquals(3, new DracWSClient().queryEndpoints(request, credentials).getQueryEndpointsResponse().sizeOfTnaArray());
			// Without a logger name the client still works, with its log messages dropped.
			assertEquals(3, new DracWSClient(bundle(serviceLocation, "5000", "adapterLogger"))
					.queryEndpoints(request, credentials).getQueryEndpointsResponse().sizeOfTnaArray());
		} finally {
			// Stopped in finally so the fixed port is released even when an assertion fails.
			defaultStandIn.stop();
		}
		assertEquals("", System.getProperty("javax.net.ssl.trustStore"));
		try {
			// A null bundle must be refused with an exception whose message starts with this
			// prefix.
			new DracWSClient(null);
			fail("a null bundle must be refused");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().startsWith("DracWSClient constructor could not be initialized"));
		}
	}

	@Test
	public void queriesEndpoints() throws Exception {
		QueryEndpointsRequestDocument all = QueryEndpointsRequestDocument.Factory.newInstance();
		all.addNewQueryEndpointsRequest();
		assertArrayEquals(new String[] {"OME-AMS-1-1", "OME-GVA-1-1", "OME-CHI-1-1"},
				client.queryEndpoints(all, credentials).getQueryEndpointsResponse().getTnaArray());
		QueryEndpointRequestDocument one = QueryEndpointRequestDocument.Factory.newInstance();
		one.addNewQueryEndpointRequest().setTna("OME-GVA-1-1");
		assertEquals("OME-GVA-1-1", client.queryEndpoint(one, credentials).getQueryEndpointResponse().getTna());
	}

	@Test
	public void createsScheduleAndAddsOccurrence() throws Exception {
		CreateReservationScheduleRequestDocument request = request("geneva", daysFromNow(3));
		String scheduleId = client.createReservationSchedule(request, credentials)
				.getCreateReservationScheduleResponse().getReservationScheduleId();
		String occurrenceId = client.addReservationOccurrence(
				transformation.drac_addReservationOccurrenceRequestDocument(request, scheduleId), credentials)
				.getAddReservationOccurrenceResponse().getOccurrenceId();
		// Index 1, because creating the schedule already made occurrence 0 at the requested start,
		// so the added one comes second.
		assertEquals(occurrenceId, querySchedule(scheduleId).getOccurrenceIdArray(1));
	}

	@Test
	public void queriesScheduleAndOccurrence() throws Exception {
		// Starting now makes the first occurrence run at once, so the schedule reports
		// EXECUTION_IN_PROGRESS while the occurrence five days out is still EXECUTION_PENDING.
		String scheduleId = create("chicago", new GregorianCalendar());
		String occurrenceId = client.addReservationOccurrence(
				transformation.drac_addReservationOccurrenceRequestDocument02(daysFromNow(5), scheduleId), credentials)
				.getAddReservationOccurrenceResponse().getOccurrenceId();
		QueryReservationScheduleResponseDocument.QueryReservationScheduleResponse schedule = querySchedule(scheduleId);
		assertEquals(ValidReservationScheduleStatusT.EXECUTION_IN_PROGRESS, schedule.getStatus());
		assertEquals(2, schedule.sizeOfOccurrenceIdArray());
		assertEquals(ValidReservationOcurrenceStatusT.EXECUTION_PENDING, client.queryReservationOccurrence(
				transformation.drac_queryReservationOccurrenceRequestDocument(occurrenceId), credentials)
				.getQueryReservationOccurrenceResponse().getStatus());
	}

	@Test
	public void queriesPathAvailability() throws Exception {
		// Every path here includes amsterdam, so any other booking within this hour of day 20
		// would make the first check fail.
		GregorianCalendar start = daysFromNow(20);
		QueryPathAvailabilityRequestDocument request = QueryPathAvailabilityRequestDocument.Factory.newInstance();
		// The request carries the schedule of a create request that is never sent, so the first
		// answer is SUCCESS. Once create books the same path and hour, the same request gets
		// FAILED.
		request.addNewQueryPathAvailabilityRequest().setReservationSchedule(
				request("geneva", start).getCreateReservationScheduleRequest().getReservationSchedule());
		assertEquals(ValidCompletionTypeT.SUCCESS,
				client.queryPathAvailability(request, credentials).getCompletionResponse().getResult());
		create("geneva", start);
		assertEquals(ValidCompletionTypeT.FAILED,
				client.queryPathAvailability(request, credentials).getCompletionResponse().getResult());
	}

	@Test
	public void cancelsSchedule() throws Exception {
		String scheduleId = create("geneva", daysFromNow(30));
		CancelReservationScheduleRequestDocument cancel = CancelReservationScheduleRequestDocument.Factory.newInstance();
		cancel.addNewCancelReservationScheduleRequest().setReservationScheduleId(scheduleId);
		// Cancelling succeeds, and the schedule then reports EXECUTION_CANCELLED.
		assertEquals(ValidCompletionTypeT.SUCCESS,
				client.cancelReservationSchedule(cancel, credentials).getCompletionResponse().getResult());
		assertEquals(ValidReservationScheduleStatusT.EXECUTION_CANCELLED, querySchedule(scheduleId).getStatus());
	}

	@Test
	public void reportsAuthenticationFailures() throws Exception {
		// Wrong password, refused connection and no answer all surface as the same RemoteException
		// and are told apart by the cause's message.
		assertAuthenticationFails(client, credentials("wrong"), "authentication failed");

		int closedPort;
		// Binds a free port and closes it at once, so connecting there is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		assertAuthenticationFails(new DracWSClient(bundle("http://localhost:" + closedPort + "/", "5000")), credentials,
				"problem reaching service");

		// This socket listens but never accepts or answers, so the client with a 1000 timeout
		// gives up with a message about time. The port stays open only inside the try.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			assertAuthenticationFails(new DracWSClient(bundle("http://localhost:" + silent.getLocalPort() + "/", "1000")),
					credentials, "time");
		}
	}

	/**
	 * Any call would do; the endpoints query serves to reach the client's authentication step. The
	 * message must carry the fixed prefix, and the cause's lower-cased message must contain the
	 * given fragment.
	 */
	private static void assertAuthenticationFails(DracWSClient client, CredentialsDocument credentials, String cause)
			throws Exception {
		QueryEndpointsRequestDocument request = QueryEndpointsRequestDocument.Factory.newInstance();
		request.addNewQueryEndpointsRequest();
		try {
			client.queryEndpoints(request, credentials);
			fail("authentication must fail");
		} catch (RemoteException e) {
			assertTrue(e.getMessage().startsWith("Could not authenticate to DRAC web service"));
			assertNotNull(e.getCause());
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().toLowerCase().contains(cause));
		}
	}

	@Test
	public void passesOnControllerFaults() throws Exception {
		try {
			querySchedule("no-such-schedule");
			fail("an unknown schedule must give a DracFault");
		} catch (ResourceAllocationAndSchedulingServiceFaultException e) {
			assertEquals(3, e.getFaultMessage().getDracFault().getErrorId());
			assertEquals("Unknown reservation schedule: no-such-schedule", e.getFaultMessage().getDracFault().getErrorMsg());
		}
	}
}
