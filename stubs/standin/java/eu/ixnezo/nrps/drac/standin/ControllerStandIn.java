/*
 * Stand-in for the network controller (not the real one, which commands network devices): one
 * small HTTP server on loopback that answers the SOAP 1.1 operations DracWSClient calls on its three
 * services from its own state. Account and TNAs come from controller-standin.properties.
 */
package eu.ixnezo.nrps.drac.standin;

import com.nortel.www.drac._2007._07._03.ws.ct.draccommontypes.AuthenticationRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.ct.draccommontypes.CompletionResponseDocument;
import com.nortel.www.drac._2007._07._03.ws.ct.draccommontypes.CredentialsDocument;
import com.nortel.www.drac._2007._07._03.ws.ct.draccommontypes.DracFaultDocument;
import com.nortel.www.drac._2007._07._03.ws.ct.draccommontypes.ValidCompletionTypeT;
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
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.ReservationScheduleRequestT;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.ValidReservationOcurrenceStatusT;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.ValidReservationScheduleStatusT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ControllerStandIn {

	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	private final Properties settings = new Properties();
	private final List<String> tnas;
	private final Map<String, Schedule> schedules = new HashMap<>();
	private final Map<String, Occurrence> occurrences = new HashMap<>();
	private int lastId = 0;
	private HttpServer server;

	private static class Schedule {
		String sourceTna, targetTna;
		long minutes;
		boolean cancelled;
		List<String> occurrenceIds = new ArrayList<>();
	}

	private static class Occurrence {
		Schedule schedule;
		long start;
	}

	/** A DracFault answer: HTTP 500 with the DracFault element in the SOAP Fault's detail. */
	private static class DracFault extends Exception {
		final int id;

		DracFault(int id, String message) {
			super(message);
			this.id = id;
		}
	}

	public ControllerStandIn() throws IOException {
		settings.load(ControllerStandIn.class.getResourceAsStream("/controller-standin.properties"));
		tnas = Arrays.asList(settings.getProperty("tnas").split(","));
	}

	/** Starts listening on the loopback port given (0: any free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = new ControllerStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Controller stand-in listening on http://localhost:" + port + "/axis2/services/");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String body;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document envelope = dbf.newDocumentBuilder().parse(exchange.getRequestBody());
			Element header = firstChild(envelope.getDocumentElement(), "Header");
			Element credentials = header == null ? null : firstChild(header, "Credentials");
			body = answer(XmlObject.Factory.parse(firstChild(firstChild(envelope.getDocumentElement(), "Body"), null)),
					credentials == null ? null : CredentialsDocument.Factory.parse(credentials));
		} catch (DracFault f) {
			code = 500;
			DracFaultDocument fault = DracFaultDocument.Factory.newInstance();
			fault.addNewDracFault().setErrorId(f.id);
			fault.getDracFault().setErrorMsg(f.getMessage());
			body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
					+ f.getMessage().replace("&", "&amp;").replace("<", "&lt;")
					+ "</faultstring><detail>" + fault.xmlText() + "</detail></soapenv:Fault>";
		} catch (Exception e) {
			code = 500;
			body = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>Bad request</faultstring></soapenv:Fault>";
		}
		byte[] out = ("<soapenv:Envelope xmlns:soapenv=\"" + SOAP + "\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	/** First child element with the given local name, or the first child element for null. */
	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private String answer(XmlObject request, CredentialsDocument credentials) throws DracFault {
		if (request instanceof AuthenticationRequestDocument) {
			checkCredentials(((AuthenticationRequestDocument) request).getAuthenticationRequest().getCredentials());
			return completion(true);
		}
		checkCredentials(credentials == null ? null : credentials.getCredentials());
		if (request instanceof QueryEndpointsRequestDocument) {
			QueryEndpointsResponseDocument resp = QueryEndpointsResponseDocument.Factory.newInstance();
			resp.addNewQueryEndpointsResponse().setTnaArray(tnas.toArray(new String[0]));
			return resp.xmlText();
		}
		if (request instanceof QueryEndpointRequestDocument) {
			QueryEndpointResponseDocument resp = QueryEndpointResponseDocument.Factory.newInstance();
			resp.addNewQueryEndpointResponse().setTna(knownTna(
					((QueryEndpointRequestDocument) request).getQueryEndpointRequest().getTna()));
			return resp.xmlText();
		}
		if (request instanceof CreateReservationScheduleRequestDocument) {
			ReservationScheduleRequestT requested = ((CreateReservationScheduleRequestDocument) request)
					.getCreateReservationScheduleRequest().getReservationSchedule();
			Schedule schedule = new Schedule();
			schedule.sourceTna = knownTna(requested.getResource().getSourceTna());
			schedule.targetTna = knownTna(requested.getResource().getTargetTna());
			schedule.minutes = requested.getReservationOccurrenceDuration();
			String id = "schedule-" + (++lastId);
			schedules.put(id, schedule);
			addOccurrence(schedule, requested.getStartTime().getTimeInMillis());
			CreateReservationScheduleResponseDocument resp = CreateReservationScheduleResponseDocument.Factory.newInstance();
			resp.addNewCreateReservationScheduleResponse().setReservationScheduleId(id);
			return resp.xmlText();
		}
		if (request instanceof AddReservationOccurrenceRequestDocument) {
			AddReservationOccurrenceRequestDocument.AddReservationOccurrenceRequest add =
					((AddReservationOccurrenceRequestDocument) request).getAddReservationOccurrenceRequest();
			AddReservationOccurrenceResponseDocument resp = AddReservationOccurrenceResponseDocument.Factory.newInstance();
			resp.addNewAddReservationOccurrenceResponse().setOccurrenceId(addOccurrence(
					knownSchedule(add.getOccurrence().getReservationScheduleId()),
					add.getOccurrence().getStartTime().getTimeInMillis()));
			return resp.xmlText();
		}
		if (request instanceof QueryReservationScheduleRequestDocument) {
			Schedule schedule = knownSchedule(((QueryReservationScheduleRequestDocument) request)
					.getQueryReservationScheduleRequest().getReservationScheduleId());
			QueryReservationScheduleResponseDocument resp = QueryReservationScheduleResponseDocument.Factory.newInstance();
			QueryReservationScheduleResponseDocument.QueryReservationScheduleResponse r =
					resp.addNewQueryReservationScheduleResponse();
			String status = "EXECUTION_SUCCEEDED";
			for (String id : schedule.occurrenceIds) {
				String s = status(occurrences.get(id));
				if (!s.equals("EXECUTION_SUCCEEDED") && !status.equals("EXECUTION_IN_PROGRESS")) {
					status = s;
				}
			}
			r.setStatus(ValidReservationScheduleStatusT.Enum.forString(status));
			r.setOccurrenceIdArray(schedule.occurrenceIds.toArray(new String[0]));
			return resp.xmlText();
		}
		if (request instanceof QueryReservationOccurrenceRequestDocument) {
			String id = ((QueryReservationOccurrenceRequestDocument) request)
					.getQueryReservationOccurrenceRequest().getOccurrenceId();
			if (!occurrences.containsKey(id)) {
				throw new DracFault(4, "Unknown reservation occurrence: " + id);
			}
			QueryReservationOccurrenceResponseDocument resp = QueryReservationOccurrenceResponseDocument.Factory.newInstance();
			resp.addNewQueryReservationOccurrenceResponse().setStatus(
					ValidReservationOcurrenceStatusT.Enum.forString(status(occurrences.get(id))));
			return resp.xmlText();
		}
		if (request instanceof QueryPathAvailabilityRequestDocument) {
			ReservationScheduleRequestT asked = ((QueryPathAvailabilityRequestDocument) request)
					.getQueryPathAvailabilityRequest().getReservationSchedule();
			List<String> path = Arrays.asList(asked.getResource().getSourceTna(), asked.getResource().getTargetTna());
			long start = asked.getStartTime().getTimeInMillis();
			long end = start + asked.getReservationOccurrenceDuration() * 60000L;
			boolean free = tnas.containsAll(path);
			for (Occurrence o : occurrences.values()) {
				if (!o.schedule.cancelled && o.start < end && start < o.start + o.schedule.minutes * 60000L
						&& (path.contains(o.schedule.sourceTna) || path.contains(o.schedule.targetTna))) {
					free = false;
				}
			}
			return completion(free);
		}
		if (request instanceof CancelReservationScheduleRequestDocument) {
			knownSchedule(((CancelReservationScheduleRequestDocument) request)
					.getCancelReservationScheduleRequest().getReservationScheduleId()).cancelled = true;
			return completion(true);
		}
		throw new DracFault(9, "Unsupported request: " + request.schemaType());
	}

	private void checkCredentials(CredentialsDocument.Credentials credentials) throws DracFault {
		if (credentials == null || !settings.getProperty("userId").equals(credentials.getUserId())
				|| !settings.getProperty("certificate").equals(credentials.getCertificate())) {
			throw new DracFault(1, "Authentication failed");
		}
	}

	private String knownTna(String tna) throws DracFault {
		if (!tnas.contains(tna)) {
			throw new DracFault(2, "Unknown TNA: " + tna);
		}
		return tna;
	}

	private Schedule knownSchedule(String id) throws DracFault {
		if (!schedules.containsKey(id)) {
			throw new DracFault(3, "Unknown reservation schedule: " + id);
		}
		return schedules.get(id);
	}

	private String addOccurrence(Schedule schedule, long start) {
		Occurrence occurrence = new Occurrence();
		occurrence.schedule = schedule;
		occurrence.start = start;
		String id = "occurrence-" + (++lastId);
		occurrences.put(id, occurrence);
		schedule.occurrenceIds.add(id);
		return id;
	}

	/** Cancelled, or from the clock: pending before the start, in progress during the duration. */
	private static String status(Occurrence o) {
		long now = System.currentTimeMillis();
		if (o.schedule.cancelled) {
			return "EXECUTION_CANCELLED";
		}
		if (now < o.start) {
			return "EXECUTION_PENDING";
		}
		return now < o.start + o.schedule.minutes * 60000L ? "EXECUTION_IN_PROGRESS" : "EXECUTION_SUCCEEDED";
	}

	private static String completion(boolean success) {
		CompletionResponseDocument resp = CompletionResponseDocument.Factory.newInstance();
		resp.addNewCompletionResponse().setResult(success ? ValidCompletionTypeT.SUCCESS : ValidCompletionTypeT.FAILED);
		return resp.xmlText();
	}
}
