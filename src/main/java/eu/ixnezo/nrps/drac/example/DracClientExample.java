/*
 * Runs one reservation round trip against the controller named in the isolation bundle. It picks
 * two NSP endpoints from the TNA map, builds a one-hour fixed reservation starting now, and asks
 * whether the path is free before booking it. The create call returns the schedule ID that every
 * later step needs, so the order is: create, add an occurrence one day later, print status,
 * cancel, then print status again. Transformation builds the request documents and translates
 * statuses, and DracWSClient sends each one with the same credentials. Any exception inside the
 * try is logged as an unexpected-fault element instead of being rethrown.
 */
package eu.ixnezo.nrps.drac.example;

import com.nortel.www.drac._2007._07._03.ws.ct.draccommontypes.CredentialsDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.CancelReservationScheduleRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.CreateReservationScheduleRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.QueryPathAvailabilityRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.QueryReservationScheduleResponseDocument;

import eu.ixnezo.nrps.drac.adapter.transformation.Mapping;
import eu.ixnezo.nrps.drac.adapter.transformation.Names;
import eu.ixnezo.nrps.drac.adapter.transformation.Transformation;
import eu.ixnezo.nrps.drac.client.DracWSClient;
import eu.ixnezo.nsp.webservice.reservation.ConnectionConstraintType;
import eu.ixnezo.nsp.webservice.reservation.EndpointType;
import eu.ixnezo.nsp.webservice.reservation.FixedReservationConstraintType;
import eu.ixnezo.nsp.webservice.reservation.ServiceConstraintType;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeFactory;

import org.apache.log4j.Logger;

/**
 * Example caller: reserves a path between the first two NSP endpoints of the TNA map, the way the
 * adapter that uses this library does, at the controller that the isolation bundle names.
 */
public class DracClientExample implements Names {

	public static void main(String[] args) throws Exception {
		// getBundle throws MissingResourceException when isolation.properties is not on the class
		// path. This and the rest of the setup run outside the try, so such failures end main with
		// a stack trace rather than a logged fault.
		ResourceBundle properties = ResourceBundle.getBundle("isolation");
		// ADAPTER_LOGGER, inherited from Names, is the bundle key whose value names the logger;
		// the fault logged in the catch block goes to this logger.
		Transformation transformation = new Transformation(properties, Logger.getLogger(properties.getString(ADAPTER_LOGGER)));
		DracWSClient client = new DracWSClient(properties);
		CredentialsDocument credentials = CredentialsDocument.Factory.newInstance();
		// The password from the bundle is sent in the certificate field, as the client tests also
		// do.
		credentials.addNewCredentials().setUserId(properties.getString(DRAC_CLIENT_USER_ID));
		credentials.getCredentials().setCertificate(properties.getString(DRAC_CLIENT_PASSWORD));

		// The TreeSet sorts the keys, so the pair is repeatable: with keys amsterdam, chicago and
		// geneva, the source is amsterdam and the target is chicago. With fewer than two keys,
		// next() throws NoSuchElementException before the try.
		Iterator<Object> endpointIds = new TreeSet<>(Mapping.get_nsp_drac_tnaIDmapping().keySet()).iterator();
		ConnectionConstraintType connection = new ConnectionConstraintType();
		connection.setSource(endpoint(endpointIds.next()));
		connection.getTarget().add(endpoint(endpointIds.next()));
		// Transformation carries maxBW over as the schedule's rate (622 in gives rate 622 in
		// TransformationTest).
		connection.setMaxBW(1000);
		GregorianCalendar start = new GregorianCalendar();
		FixedReservationConstraintType fixed = new FixedReservationConstraintType();
		fixed.setStartTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(start));
		// Seconds, sent as whole minutes: 3600 becomes 60, and anything under 60 s is refused at
		// create.
		fixed.setDuration(3600);
		ServiceConstraintType service = new ServiceConstraintType();
		service.setFixedReservationConstraints(fixed);
		try {
			CreateReservationScheduleRequestDocument create =
				transformation.drac_createReservationScheduleRequestDocument(service, connection, "example");
			// Reuses the exact schedule element of the create request, so the check covers the
			// same path, start and duration. It must run before the create, because once booked
			// the schedule occupies that path and the answer turns to FAILED, as
			// DracWSClientTest.queriesPathAvailability shows.
			QueryPathAvailabilityRequestDocument availability = QueryPathAvailabilityRequestDocument.Factory.newInstance();
			availability.addNewQueryPathAvailabilityRequest().setReservationSchedule(
					create.getCreateReservationScheduleRequest().getReservationSchedule());
			System.out.println("Path " + connection.getSource().getEndpointId() + " - "
					+ connection.getTarget().get(0).getEndpointId() + ": " + Mapping.get_nsp_availabilityCode(
					client.queryPathAvailability(availability, credentials).getCompletionResponse().getResult()));

			// This ID keys the occurrence, status and cancel calls that follow.
			String scheduleId = client.createReservationSchedule(create, credentials)
					.getCreateReservationScheduleResponse().getReservationScheduleId();
			System.out.println("Created reservation schedule " + scheduleId);
			// The create request has already been sent, so moving start one day ahead affects only
			// the occurrence added next, at the same time of day.
			start.add(Calendar.DAY_OF_MONTH, 1);
			String occurrenceId = client.addReservationOccurrence(
					transformation.drac_addReservationOccurrenceRequestDocument02(start, scheduleId), credentials)
					.getAddReservationOccurrenceResponse().getOccurrenceId();
			System.out.println("Added occurrence " + occurrenceId);
			printStatus(client, transformation, credentials, scheduleId, occurrenceId);

			CancelReservationScheduleRequestDocument cancel = CancelReservationScheduleRequestDocument.Factory.newInstance();
			cancel.addNewCancelReservationScheduleRequest().setReservationScheduleId(scheduleId);
			System.out.println("Cancel: " + client.cancelReservationSchedule(cancel, credentials).getCompletionResponse().getResult());
			// After the cancel, the schedule reports its cancelled status and the occurrence's
			// EXECUTION_CANCELLED translates to CANCELLED_BY_USER.
			printStatus(client, transformation, credentials, scheduleId, occurrenceId);
		} catch (Exception e) {
			// Controller faults and RemoteException end here as a logged element. main then
			// returns normally, so the exit status does not show the failure.
			transformation.logW3CDomElement(
					transformation.createDracUnexpectedFaultMessage("Reservation failed", e, null));
		}
	}

	/**
	 * Makes two round trips: the raw DRAC schedule status and its occurrence IDs are printed, and
	 * the occurrence status is translated to the NSP status type.
	 */
	private static void printStatus(DracWSClient client, Transformation transformation,
			CredentialsDocument credentials, String scheduleId, String occurrenceId) throws Exception {
		QueryReservationScheduleResponseDocument.QueryReservationScheduleResponse schedule = client.queryReservationSchedule(
				transformation.drac_queryReservationScheduleRequestDocument(scheduleId), credentials)
				.getQueryReservationScheduleResponse();
		System.out.println("Schedule " + scheduleId + ": " + schedule.getStatus()
				+ ", occurrences " + String.join(", ", schedule.getOccurrenceIdArray()));
		System.out.println("Occurrence " + occurrenceId + ": NSP status " + transformation
				.translateDracReservationOccurrenceStatusToNSPServiceStatus(client.queryReservationOccurrence(
						transformation.drac_queryReservationOccurrenceRequestDocument(occurrenceId), credentials)
						.getQueryReservationOccurrenceResponse().getStatus()).getStatus());
	}

	private static EndpointType endpoint(Object endpointId) {
		EndpointType endpoint = new EndpointType();
		// The map's keys are typed Object, so the ID is taken with toString.
		endpoint.setEndpointId(endpointId.toString());
		return endpoint;
	}
}
