/*
 * Tests Transformation without any network, built from the isolation bundle and the adapter
 * logger. Each test feeds it NSP constraints, IDs, DRAC statuses or exceptions and checks the DRAC
 * request, NSP status or fault element it returns. The constraint builders are public and static
 * because DracWSClientTest reuses them for its create and availability requests. Fault elements
 * are turned back into objects with element2Object, so those tests cover building and
 * unmarshalling together.
 */
package eu.ixnezo.nrps.drac.adapter.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nortel.optical.drac.client.ws.resourceallocationandschedulingservice.v2_0_0.ResourceAllocationAndSchedulingServiceFaultException;
import com.nortel.www.drac._2007._07._03.ws.ct.draccommontypes.DracFaultDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.CreateReservationScheduleRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.ReservationOccurrenceRequestT;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.ReservationScheduleRequestT;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.ValidReservationOcurrenceStatusT;

import eu.ixnezo.nsp.InvalidRequestFault;
import eu.ixnezo.nsp.UnexpectedFault;
import eu.ixnezo.nsp.webservice.reservation.ConnectionConstraintType;
import eu.ixnezo.nsp.webservice.reservation.EndpointType;
import eu.ixnezo.nsp.webservice.reservation.FixedReservationConstraintType;
import eu.ixnezo.nsp.webservice.reservation.ServiceConstraintType;
import eu.ixnezo.nsp.webservice.reservation.StatusType;

import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.w3._2005._08.addressing.EndpointReferenceType;
import org.w3c.dom.Element;

public class TransformationTest {

	/**
	 * JUnit creates a new instance for each test method, so every test gets a fresh
	 * Transformation.
	 */
	private final Transformation transformation;

	public TransformationTest() throws Exception {
		transformation = new Transformation(ResourceBundle.getBundle("isolation"), Logger.getLogger("adapter"));
	}

	/**
	 * Gives a fixed reservation with the given start and a duration in seconds; Transformation
	 * refuses constraints that lack these fixed ones.
	 */
	public static ServiceConstraintType serviceConstraint(GregorianCalendar start, int seconds) throws Exception {
		FixedReservationConstraintType fixed = new FixedReservationConstraintType();
		fixed.setStartTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(start));
		fixed.setDuration(seconds);
		ServiceConstraintType constraint = new ServiceConstraintType();
		constraint.setFixedReservationConstraints(fixed);
		return constraint;
	}

	/**
	 * Endpoint IDs are NSP names such as amsterdam, which Transformation looks up in the TNA map.
	 * One target and a maxBW of 622 are set.
	 */
	public static ConnectionConstraintType connectionConstraint(String source, String target) {
		ConnectionConstraintType constraint = new ConnectionConstraintType();
		constraint.setSource(new EndpointType());
		constraint.getSource().setEndpointId(source);
		constraint.getTarget().add(new EndpointType());
		constraint.getTarget().get(0).setEndpointId(target);
		constraint.setMaxBW(622);
		return constraint;
	}

	@Test
	public void buildsCreateReservationScheduleRequest() throws Exception {
		// GregorianCalendar months count from 0, so this is 15 January, 10:30 local time.
		GregorianCalendar start = new GregorianCalendar(2027, 0, 15, 10, 30);
		ReservationScheduleRequestT schedule = transformation.drac_createReservationScheduleRequestDocument(
				serviceConstraint(start, 150), connectionConstraint("amsterdam", "geneva"), "job")
				.getCreateReservationScheduleRequest().getReservationSchedule();
		assertEquals(start.getTimeInMillis(), schedule.getStartTime().getTimeInMillis());
		// 150 s gives 2 minutes: the leftover half minute is dropped.
		assertEquals(2, schedule.getReservationOccurrenceDuration());
		// The name is the given prefix, an underscore and digits.
		assertTrue(schedule.getName().matches("job_\\d+"));
		// amsterdam and geneva are replaced by their TNAs from the map.
		assertEquals("OME-AMS-1-1", schedule.getResource().getSourceTna());
		assertEquals("OME-GVA-1-1", schedule.getResource().getTargetTna());
		assertEquals(622, schedule.getResource().getRate());
		assertFalse(schedule.getIsRecurring());
		assertEquals("SystemAdminGroup", schedule.getUserInfo().getBillingGroup());
		assertEquals("SystemAdminGroup", schedule.getUserInfo().getTargetEndpointUserGroup());
		assertEquals("SystemAdminResourceGroup", schedule.getUserInfo().getSourceEndpointResourceGroup());
	}

	@Test
	public void refusesShortAndUnfixedReservations() throws Exception {
		try {
			// 59 s is one below the smallest accepted duration. The refusal comes as a
			// MessageTransformationException whose cause is a RemoteException.
			transformation.drac_createReservationScheduleRequestDocument(
					serviceConstraint(new GregorianCalendar(), 59), connectionConstraint("amsterdam", "geneva"), "job");
			fail("a duration under 60 s must be refused");
		} catch (MessageTransformationException e) {
			assertTrue(e.getCause() instanceof RemoteException);
		}
		try {
			// A ServiceConstraintType with no fixed constraints set is refused with this message
			// on the cause.
			transformation.drac_createReservationScheduleRequestDocument(
					new ServiceConstraintType(), connectionConstraint("amsterdam", "geneva"), "job");
			fail("constraints without fixed ones must be refused");
		} catch (MessageTransformationException e) {
			assertEquals("Only FIXED reservation constraints are supported", e.getCause().getMessage());
		}
	}

	@Test
	public void buildsOccurrenceAndQueryRequests() throws Exception {
		// Month 1 is February.
		GregorianCalendar start = new GregorianCalendar(2027, 1, 1, 8, 0);
		CreateReservationScheduleRequestDocument create = transformation.drac_createReservationScheduleRequestDocument(
				serviceConstraint(start, 3600), connectionConstraint("amsterdam", "chicago"), "job");
		// This builder takes the start time from the create request, while
		// drac_addReservationOccurrenceRequestDocument02 below takes it as a calendar. Both put
		// the given schedule ID in the occurrence.
		ReservationOccurrenceRequestT fromCreate = transformation.drac_addReservationOccurrenceRequestDocument(create, "s-1")
				.getAddReservationOccurrenceRequest().getOccurrence();
		assertEquals("s-1", fromCreate.getReservationScheduleId());
		assertEquals(start.getTimeInMillis(), fromCreate.getStartTime().getTimeInMillis());
		GregorianCalendar later = new GregorianCalendar(2027, 1, 2, 8, 0);
		ReservationOccurrenceRequestT given = transformation.drac_addReservationOccurrenceRequestDocument02(later, "s-2")
				.getAddReservationOccurrenceRequest().getOccurrence();
		assertEquals("s-2", given.getReservationScheduleId());
		assertEquals(later.getTimeInMillis(), given.getStartTime().getTimeInMillis());
		// The query builders wrap the ID they are given in the matching request.
		assertEquals("s-3", transformation.drac_queryReservationScheduleRequestDocument("s-3")
				.getQueryReservationScheduleRequest().getReservationScheduleId());
		assertEquals("o-4", transformation.drac_queryReservationOccurrenceRequestDocument("o-4")
				.getQueryReservationOccurrenceRequest().getOccurrenceId());
	}

	@Test
	public void translatesOccurrenceStatus() {
		// Each row pairs a DRAC occurrence status with the NSP status it must become. TIMED_OUT,
		// PARTIALLY_CANCELLED and null all fall to UNKNOWN, so a null status must not throw.
		Object[][] expected = {
				{ValidReservationOcurrenceStatusT.EXECUTION_CANCELLED, StatusType.CANCELLED_BY_USER},
				{ValidReservationOcurrenceStatusT.EXECUTION_PENDING, StatusType.PENDING},
				{ValidReservationOcurrenceStatusT.EXECUTION_IN_PROGRESS, StatusType.ACTIVE},
				{ValidReservationOcurrenceStatusT.EXECUTION_SUCCEEDED, StatusType.COMPLETED},
				{ValidReservationOcurrenceStatusT.EXECUTION_FAILED, StatusType.CANCELLED_BY_SYSTEM},
				{ValidReservationOcurrenceStatusT.EXECUTION_TIMED_OUT, StatusType.UNKNOWN},
				{ValidReservationOcurrenceStatusT.EXECUTION_PARTIALLY_CANCELLED, StatusType.UNKNOWN},
				{null, StatusType.UNKNOWN}};
		for (Object[] pair : expected) {
			// String.valueOf names the failing row in the assertion message, printing null for the
			// last row.
			assertEquals(String.valueOf(pair[0]), pair[1], transformation.translateDracReservationOccurrenceStatusToNSPServiceStatus(
					(ValidReservationOcurrenceStatusT.Enum) pair[0]).getStatus());
		}
	}

	/**
	 * The error code's content is a list, so its parts are joined and the test matches the whole
	 * text.
	 */
	private static String errorText(Object fault) {
		StringBuilder text = new StringBuilder();
		for (Object part : ((UnexpectedFault) fault).getErrorCode().getContent()) {
			text.append(part);
		}
		return text.toString();
	}

	@Test
	public void buildsUnexpectedFaultElements() throws Exception {
		// A DracFault with id 7 and a message, carried by the service fault exception. The text
		// must start with the context message and contain both the id and the controller's
		// message.
		DracFaultDocument dracFault = DracFaultDocument.Factory.newInstance();
		dracFault.addNewDracFault().setErrorId(7);
		dracFault.getDracFault().setErrorMsg("Path busy");
		ResourceAllocationAndSchedulingServiceFaultException serviceFault =
				new ResourceAllocationAndSchedulingServiceFaultException("fault");
		serviceFault.setFaultMessage(dracFault);
		String text = errorText(transformation.element2Object(
				transformation.createDracUnexpectedFaultMessage("Create failed", serviceFault, null)));
		assertTrue(text, text.startsWith("Create failed") && text.contains("Drac error id=7") && text.contains("Path busy"));

		text = errorText(transformation.element2Object(
				transformation.createDracUnexpectedFaultMessage("Query failed", new IllegalStateException("boom"), null)));
		assertTrue(text, text.contains("IllegalStateException") && text.contains("Message: boom"));

		// The NSP variant prints the class the way Class.toString does, hence the word class
		// twice.
		text = errorText(transformation.element2Object(
				transformation.createNspUnexpectedFaultMessage("Status failed", new IllegalStateException("bang"), null)));
		assertTrue(text, text.contains("Message: bang") && text.contains("Class: class java.lang.IllegalStateException"));

		// The two-argument overload takes no exception. The text must be the message, whitespace,
		// then More information, where (?s) lets .* run across line breaks. The originator address
		// and a timestamp must be set on the fault.
		EndpointReferenceType originator = new EndpointReferenceType();
		originator.setAddress("http://adapter.example/nrps");
		UnexpectedFault plain = (UnexpectedFault) transformation.element2Object(
				transformation.createNspUnexpectedFaultMessage("No answer", originator));
		assertTrue(errorText(plain), errorText(plain).matches("No answer\\s+More information(?s).*"));
		assertEquals("http://adapter.example/nrps", plain.getOriginator().getAddress());
		assertNotNull(plain.getTimestamp());
	}

	@Test
	public void buildsInvalidRequestFaultAndLogsIt() throws Exception {
		// With a null second argument, the element still has the local name InvalidRequestFault
		// and carries the message as its first content part.
		Element element = transformation.createNspInvalidRequestFault("Bad endpoint", null);
		assertEquals("InvalidRequestFault", element.getLocalName());
		InvalidRequestFault fault = (InvalidRequestFault) transformation.element2Object(element);
		assertEquals("Bad endpoint", fault.getErrorCode().getContent().get(0));

		// Log output is captured by a WriterAppender on the adapter logger, the one handed to
		// Transformation in the constructor. It is removed right after so later tests do not write
		// into this buffer.
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger("adapter").addAppender(appender);
		transformation.logW3CDomElement(element);
		Logger.getLogger("adapter").removeAppender(appender);
		assertTrue(log.toString(), log.toString().contains("InvalidRequestFault") && log.toString().contains("Bad endpoint"));

		// An element of no known type gives null from element2Object rather than an exception.
		Element unknown = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Unknown");
		assertNull(transformation.element2Object(unknown));
	}
}
