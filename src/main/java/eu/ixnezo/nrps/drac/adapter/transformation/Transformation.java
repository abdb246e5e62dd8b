/*
 * Builds DRAC reservation-scheduling request documents from NSP reservation data, turns DRAC
 * schedule and occurrence statuses into NSP service statuses, and builds NSP fault messages as DOM
 * elements. A reservation is made in two steps: drac_createReservationScheduleRequestDocument
 * builds the schedule request, and drac_addReservationOccurrenceRequestDocument then reuses that
 * document's start time together with a schedule id. Each fault builder fills an error code, the
 * originator and the current time, then hands the JAXB fault object to object2Element.
 * object2Element and element2Object share a DOM builder and a JAXB context, which whichever of
 * them runs first creates from the JAXB_CONTEXT_PATH property.
 */
package eu.ixnezo.nrps.drac.adapter.transformation;

import com.nortel.optical.drac.client.ws.resourceallocationandschedulingservice.v2_0_0.ResourceAllocationAndSchedulingServiceFaultException;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.AddReservationOccurrenceRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.CreateReservationScheduleRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.PathRequestT;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.QueryReservationOccurrenceRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.QueryReservationScheduleRequestDocument;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.ReservationOccurrenceRequestT;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.ReservationScheduleRequestT;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.UserInfoT;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.ValidReservationOcurrenceStatusT;
import com.nortel.www.drac._2007._07._03.ws.resourceallocationandschedulingservicetypes.ValidReservationScheduleStatusT;
import com.sun.org.apache.xerces.internal.jaxp.datatype.XMLGregorianCalendarImpl;

import eu.ixnezo.nsp.InvalidRequestFault;
import eu.ixnezo.nsp.UnexpectedFault;
import eu.ixnezo.nsp.webservice.reservation.ConnectionConstraintType;
import eu.ixnezo.nsp.webservice.reservation.GetStatusResponseType;
import eu.ixnezo.nsp.webservice.reservation.ServiceConstraintType;
import eu.ixnezo.nsp.webservice.reservation.StatusType;

import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.NOPLogger;
import org.apache.log4j.spi.NOPLoggerRepository;
import org.oasis_open.docs.wsrf.bf_2.BaseFaultType;
import org.w3._2005._08.addressing.EndpointReferenceType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is the central part of the adapter. It translates NSP to DRAC messages and back.
 * Endpoint identifiers are mapped with the Mapping class.
 */
public class Transformation implements Names{
	/**
	 * Never null after construction, because the constructor swaps a null logger for one that
	 * discards messages; every method therefore logs without checks.
	 */
	private Logger logger = null;
	private ResourceBundle properties = null;
	/**
	 * Replaced by a new Marshaller on every object2Element call, so it holds only the most recent
	 * one.
	 */
	private Marshaller marshaller = null;
	/**
	 * Stays null until the first element2Object or object2Element call; both methods test only
	 * this field, so db and jbc are built in the same block.
	 */
	private DocumentBuilderFactory dbf = null;
	private DocumentBuilder db = null;
	/**
	 * One context, built from the package path under JAXB_CONTEXT_PATH, serves both marshalling
	 * and unmarshalling.
	 */
	private JAXBContext jbc = null;
	
	
	/**
	 * Properties are required. The logger may be null; then this message goes to stdout and later
	 * messages are dropped.
	 */
	public Transformation(ResourceBundle properties, Logger logger) throws Exception{
		this.properties = properties;
		this.logger = logger;
		// Checked up front because the request builder and the lazy JAXB setup read keys from
		// these properties and would otherwise fail only later.
		if(this.properties == null) throw new Exception("Message Creator could not be instanciated; " +
				"properties == null");
		if(this.logger == null){
			System.out.println("Message Creator initialized");
			this.logger = new NOPLogger(new NOPLoggerRepository(), getClass().getName());
		}else{
			this.logger.info("Message Creator initialized");
		}
	}
	
	/**
	 * Translate NSP Reservation constraints to DRAC ReservationSchedule creation request.
	 * It sets the bandwidth to the 'maxBW' of the NSP request.
	 * 
	 * @param serviceConstraint
	 * @param connectionConstraint
	 * @param name
	 * @return
	 * @throws MessageTransformationException
	 */
	public CreateReservationScheduleRequestDocument drac_createReservationScheduleRequestDocument(
			ServiceConstraintType serviceConstraint,
			ConnectionConstraintType connectionConstraint, 
			String name) throws MessageTransformationException{
		
		// Every failure in this block, such as missing fixed constraints, a duration under 60
		// seconds, an unreadable mapping file or a missing property key, leaves as one
		// MessageTransformationException that keeps the cause.
		try{
			CreateReservationScheduleRequestDocument nspToDracDoc = 
				CreateReservationScheduleRequestDocument.Factory.newInstance();
			// The addNew calls create the nested request and schedule elements inside the
			// document, so the setters on reservationSched below write straight into the returned
			// document.
			ReservationScheduleRequestT reservationSched = nspToDracDoc.addNewCreateReservationScheduleRequest().addNewReservationSchedule();
			
			//get start time
			// severity to only a FIXED reservation constraint type for now
			if(serviceConstraint.getFixedReservationConstraints() == null)throw new Exception("Only FIXED reservation constraints are supported");
			reservationSched.setStartTime(
					serviceConstraint.getFixedReservationConstraints().getStartTime().toGregorianCalendar());
			
			//get duration
			//convert seconds duration into minutes
			if(serviceConstraint.getFixedReservationConstraints().getDuration() < 60)throw new RemoteException("" +
					"Service duration must be 60 seconds or more");
			// DRAC takes the occurrence duration in minutes and NSP gives seconds; the check above
			// keeps the result at one minute or more, e.g. 120 seconds becomes 2.
			reservationSched.setReservationOccurrenceDuration(serviceConstraint.getFixedReservationConstraints().getDuration()/60);
			
			//assign name
			long timestamp = new GregorianCalendar().getTimeInMillis();
			// Appending the current epoch milliseconds keeps schedules from repeated requests with
			// the same name apart, e.g. name 'demo' becomes 'demo_' followed by that number.
			reservationSched.setName(name+"_"+timestamp);
			// The path request that fills this resource takes its source and target TNAs from
			// Mapping's file, keyed by NSP endpoint id, uses only the first target, and sets the
			// rate to maxBW; getProperty returns null for an id that the file lacks.
			reservationSched.addNewResource();
			//get the resource
			PathRequestT pathRequest = PathRequestT.Factory.newInstance();
			//set the source tna id from static map
			pathRequest.setSourceTna(Mapping.get_nsp_drac_tnaIDmapping().getProperty(
					connectionConstraint.getSource().getEndpointId()));
			//set the target tna id from static map
			pathRequest.setTargetTna(Mapping.get_nsp_drac_tnaIDmapping().getProperty(
					connectionConstraint.getTarget().get(0).getEndpointId()));
			//set the rate
			pathRequest.setRate(connectionConstraint.getMaxBW());
			//set the resource
			reservationSched.setResource(pathRequest);
			
			//for now set to without recurrence
			reservationSched.setIsRecurring(false);
			
			//set user with all the required properties
			reservationSched.addNewUserInfo();
			// The five user fields come from two property keys: the billing group also serves as
			// both endpoint user groups, and one resource group serves both endpoints; a missing
			// key throws MissingResourceException, which the catch below wraps.
			UserInfoT userInfo = UserInfoT.Factory.newInstance();
			userInfo.setBillingGroup(properties.getString(PHOSP_DEFAULT_USER_BILLING_GROUP));
			userInfo.setSourceEndpointResourceGroup(properties.getString(PHOSP_DEFAULT_USER_RESOURCE_GROUP));
			userInfo.setTargetEndpointResourceGroup(properties.getString(PHOSP_DEFAULT_USER_RESOURCE_GROUP));
			userInfo.setSourceEndpointUserGroup(properties.getString(PHOSP_DEFAULT_USER_BILLING_GROUP));
			userInfo.setTargetEndpointUserGroup(properties.getString(PHOSP_DEFAULT_USER_BILLING_GROUP));
			reservationSched.setUserInfo(userInfo);
			
			return 	nspToDracDoc;
			
		}catch(Exception e){
			throw new MessageTransformationException("Could not transform NSP CreateReservation type " +
					"to DRAC CreateReservationScheduleRequestDocument type.", e);
		}
	}

	/**
	 * Add addReservationOccurance
	 * 
	 * @param createDocument The result from parsing an NSP reservation request.
	 * @param scheduleId The identifier of the DRAC reservation schedule.
	 * @return
	 * @throws MessageTransformationException
	 */
	public AddReservationOccurrenceRequestDocument drac_addReservationOccurrenceRequestDocument(
			CreateReservationScheduleRequestDocument createDocument, 
			String scheduleId)throws MessageTransformationException{
		// The occurrence starts when the schedule in createDocument starts, so a reservation made
		// in the two steps has matching start times.
		AddReservationOccurrenceRequestDocument addReservationDocument = 
			AddReservationOccurrenceRequestDocument.Factory.newInstance();
		ReservationOccurrenceRequestT resOccRequest = 
			addReservationDocument.addNewAddReservationOccurrenceRequest().addNewOccurrence();
		resOccRequest.setReservationScheduleId(scheduleId);
		resOccRequest.setStartTime(
				createDocument.getCreateReservationScheduleRequest().getReservationSchedule().getStartTime());
		return addReservationDocument;
	}
	
	/**
	 * Add addReservationOccurance
	 * @param startCal
	 * @param scheduleId
	 * @return
	 * @throws MessageTransformationException
	 */
	public AddReservationOccurrenceRequestDocument drac_addReservationOccurrenceRequestDocument02(
			Calendar startCal, String scheduleId)throws MessageTransformationException{
		// Builds the same request as the method above, but from a caller-supplied start calendar
		// instead of a schedule document.
		AddReservationOccurrenceRequestDocument addReservationDocument = 
			AddReservationOccurrenceRequestDocument.Factory.newInstance();
		ReservationOccurrenceRequestT resOccRequest = 
			addReservationDocument.addNewAddReservationOccurrenceRequest().addNewOccurrence();
		resOccRequest.setReservationScheduleId(scheduleId);
		resOccRequest.setStartTime(startCal);
		return addReservationDocument;
	}
	
	
	/**
	 * Create QueryReservationOccurence request with the input identifier
	 * @param occurrenceID for reservation schedule which needs to be queried
	 * @return QueryReservationOccurrenceRequest
	 */
	public QueryReservationOccurrenceRequestDocument drac_queryReservationOccurrenceRequestDocument(String occurrenceID)throws MessageTransformationException{
		logger.debug("- MessageCreator - method get_DRAC_queryReservationOccurrenceRequestDocument");
		// Only document creation is inside the try, so any failure here surfaces as a
		// MessageTransformationException carrying the original message and cause.
		try{
			QueryReservationOccurrenceRequestDocument queryRequest = 
				QueryReservationOccurrenceRequestDocument.Factory.newInstance();
			queryRequest.addNewQueryReservationOccurrenceRequest().setOccurrenceId(occurrenceID);
			return queryRequest;
		}catch(Exception e){
			throw new MessageTransformationException(
					"Error while creating QueryReservationOccurrenceRequestDocument: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Create QueryReservationScheduleRequest with the input identifier
	 * @param scheduleID for reservation schedule which needs to be queried
	 * @return QueryReservationScheduleRequest
	 */
	public QueryReservationScheduleRequestDocument drac_queryReservationScheduleRequestDocument(String scheduleID)throws MessageTransformationException{
		logger.debug("- MessageCreator - method get_DRAC_queryReservationScheduleRequestDocument");
		// Failures are wrapped the same way as in the occurrence query above.
		try{
			QueryReservationScheduleRequestDocument queryRequestDoc = 
				QueryReservationScheduleRequestDocument.Factory.newInstance();
			queryRequestDoc.addNewQueryReservationScheduleRequest().setReservationScheduleId(scheduleID);
			return queryRequestDoc;
		}catch(Exception e){
			throw new MessageTransformationException(
					"Error while creating QueryReservationScheduleRequestDocument: " 
					+ e.getMessage(), e);
		}
	}
	
	
	
	/**
	 * Only succeeded, pending and in progress have NSP counterparts (COMPLETED, PENDING, ACTIVE);
	 * every other schedule status (cancelled, failed, timed out or partial), as well as null or an
	 * unlisted value, becomes UNKNOWN. Each call returns a new ServiceStatus with only its status
	 * set.
	 */
	private GetStatusResponseType.ServiceStatus translateDracReservationScheduleStatusToNSPReservationStatus (
			ValidReservationScheduleStatusT.Enum scheduleStatus){
		GetStatusResponseType.ServiceStatus ss = new GetStatusResponseType.ServiceStatus();
		if(ValidReservationScheduleStatusT.EXECUTION_SUCCEEDED.equals(scheduleStatus)){
			ss.setStatus(StatusType.COMPLETED);
		}else if(ValidReservationScheduleStatusT.EXECUTION_PENDING.equals(scheduleStatus)){
			ss.setStatus(StatusType.PENDING);
		}else if(ValidReservationScheduleStatusT.EXECUTION_IN_PROGRESS.equals(scheduleStatus)){
			ss.setStatus(StatusType.ACTIVE);
		}else if(ValidReservationScheduleStatusT.EXECUTION_CANCELLED.equals(scheduleStatus)){
			ss.setStatus(StatusType.UNKNOWN);
		}else if(ValidReservationScheduleStatusT.EXECUTION_FAILED.equals(scheduleStatus)){
			ss.setStatus(StatusType.UNKNOWN);
		}else if(ValidReservationScheduleStatusT.EXECUTION_TIMED_OUT.equals(scheduleStatus)){
			ss.setStatus(StatusType.UNKNOWN);
		}else if(ValidReservationScheduleStatusT.EXECUTION_PARTIALLY_CANCELLED.equals(scheduleStatus)){
			ss.setStatus(StatusType.UNKNOWN);
		}else if(ValidReservationScheduleStatusT.EXECUTION_PARTIALLY_SUCCEEDED.equals(scheduleStatus)){
			ss.setStatus(StatusType.UNKNOWN);
		}else{
			ss.setStatus(StatusType.UNKNOWN);
		}
		return ss;
	}
	
    /**
     * Differs from the schedule mapping for cancelled, which becomes CANCELLED_BY_USER, and
     * failed, which becomes CANCELLED_BY_SYSTEM; succeeded, pending and in progress map as for
     * schedules, while timed out, partially cancelled, null or anything else give UNKNOWN.
     */
    public GetStatusResponseType.ServiceStatus translateDracReservationOccurrenceStatusToNSPServiceStatus(
    		ValidReservationOcurrenceStatusT.Enum occurrenceStatus)
           {
        GetStatusResponseType.ServiceStatus ss = new GetStatusResponseType.ServiceStatus();
        
        if (ValidReservationOcurrenceStatusT.EXECUTION_CANCELLED.equals(occurrenceStatus)){
        	ss.setStatus(StatusType.CANCELLED_BY_USER);
        }else if(ValidReservationOcurrenceStatusT.EXECUTION_PENDING.equals(occurrenceStatus)){
        	ss.setStatus(StatusType.PENDING);
        }else if(ValidReservationOcurrenceStatusT.EXECUTION_IN_PROGRESS.equals(occurrenceStatus)){
        	ss.setStatus(StatusType.ACTIVE);
        }else if(ValidReservationOcurrenceStatusT.EXECUTION_SUCCEEDED.equals(occurrenceStatus)){
        	ss.setStatus(StatusType.COMPLETED);
        }else if(ValidReservationOcurrenceStatusT.EXECUTION_CANCELLED.equals(occurrenceStatus)){
        	ss.setStatus(StatusType.UNKNOWN);
        }else if(ValidReservationOcurrenceStatusT.EXECUTION_FAILED.equals(occurrenceStatus)){
        	ss.setStatus(StatusType.CANCELLED_BY_SYSTEM);
        }else if(ValidReservationOcurrenceStatusT.EXECUTION_TIMED_OUT.equals(occurrenceStatus)){
        	ss.setStatus(StatusType.UNKNOWN);
        }else if(ValidReservationOcurrenceStatusT.EXECUTION_PARTIALLY_CANCELLED.equals(occurrenceStatus)){
        	ss.setStatus(StatusType.UNKNOWN);
        }else{
        	ss.setStatus(StatusType.UNKNOWN);
        }
        return ss;
    }
    
    /**
     * For a DRAC service fault the error code carries the DRAC error id and message from the fault
     * payload; for any other exception it carries getMessage. Both paths add the exception class,
     * and every entry after the log line starts with a newline so the joined text reads line by
     * line.
     */
    public Element createDracUnexpectedFaultMessage(
    		String logLine, Exception e, EndpointReferenceType originator){
		UnexpectedFault unexpectedFault = new UnexpectedFault();
		BaseFaultType.ErrorCode errorCode = new BaseFaultType.ErrorCode();
		errorCode.getContent().add(logLine);				
		if(e instanceof ResourceAllocationAndSchedulingServiceFaultException){
			errorCode.getContent().add("\nError message: " + e.getClass());
			errorCode.getContent().add("\nDrac error id=" + 
					((ResourceAllocationAndSchedulingServiceFaultException)e).getFaultMessage().
					getDracFault().getErrorId());
			errorCode.getContent().add("\nError message: " + ((ResourceAllocationAndSchedulingServiceFaultException)e).getFaultMessage().
					getDracFault().getErrorMsg());
		}else{
			errorCode.getContent().add("\nError message: " + e.getClass());
			errorCode.getContent().add("\nMessage: " + e.getMessage());
		}
        unexpectedFault.setErrorCode(errorCode);
        unexpectedFault.setOriginator(originator);
        unexpectedFault.setTimestamp(getTime());
        
        // object2Element logs marshalling errors and returns null, so callers of every fault
        // builder can get null back.
        return object2Element(unexpectedFault);
    }
    
    /**
     * Unlike the DRAC variant, this never reads DRAC fault details: it lists the message and class
     * for any exception and points readers to the error log.
     */
    public Element createNspUnexpectedFaultMessage(
    		String logLine, Exception e, EndpointReferenceType originator){
		UnexpectedFault unexpectedFault = new UnexpectedFault();
		BaseFaultType.ErrorCode errorCode = new BaseFaultType.ErrorCode();
		errorCode.getContent().add(logLine);				
		errorCode.getContent().add("\nMessage: " + e.getMessage());
		errorCode.getContent().add("\nClass: " +  e.getClass());
		errorCode.getContent().add("\nMore information may be available in the error log.");
        
        unexpectedFault.setErrorCode(errorCode);
        unexpectedFault.setOriginator(originator);
        unexpectedFault.setTimestamp(getTime());
        
        return object2Element(unexpectedFault);
    }
    
    /**
     * Variant without an exception: the fault holds only the log line and the pointer to the error
     * log.
     */
    public Element createNspUnexpectedFaultMessage(
    		String logLine, EndpointReferenceType originator){
		UnexpectedFault unexpectedFault = new UnexpectedFault();
		BaseFaultType.ErrorCode errorCode = new BaseFaultType.ErrorCode();
		errorCode.getContent().add(logLine);				
		errorCode.getContent().add("\nMore information may be available in the error log.");
        
        unexpectedFault.setErrorCode(errorCode);
        unexpectedFault.setOriginator(originator);
        unexpectedFault.setTimestamp(getTime());
        
        return object2Element(unexpectedFault);
    }
    
    /**
     * The error code holds just the log line; the result is null if marshalling the fault fails.
     */
    public Element createNspInvalidRequestFault(
    		String logLine, EndpointReferenceType originator){
		InvalidRequestFault invalidRequestFault = new InvalidRequestFault();
		BaseFaultType.ErrorCode errorCode = new BaseFaultType.ErrorCode();
		errorCode.getContent().add(logLine);
		invalidRequestFault.setErrorCode(errorCode);
		invalidRequestFault.setOriginator(originator);
		invalidRequestFault.setTimestamp(getTime());
        
        return object2Element(invalidRequestFault);
    }
    
    /**
     * Fault timestamps use the current instant; copying it by milliseconds into a fresh
     * GregorianCalendar keeps the JVM's default time zone, which the XML calendar then carries.
     */
    private XMLGregorianCalendar getTime() {
        //get time
        Calendar cal = GregorianCalendar.getInstance();
        GregorianCalendar gregCal = new GregorianCalendar();
        gregCal.setTimeInMillis(cal.getTimeInMillis());
        
        //return time
        return new XMLGregorianCalendarImpl(gregCal);
    }
	
    /**
     * Receives a w3c element and returns a jaxb object.
     * The jaxb context path is read from the properties.
     * 
     * @param element the w3c DOM element
     * @return the jaxb object, or null on error
     */
    public Object element2Object(Element element){
		try{
			// Lazy setup shared with object2Element: whichever runs first builds the factory,
			// builder and context, and later calls of either method reuse them.
			if(dbf == null){
				dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				db = dbf.newDocumentBuilder();
				// A string argument to JAXBContext.newInstance is a colon-separated list of
				// package names; a missing key throws MissingResourceException, which the last
				// catch turns into a null result.
				jbc = JAXBContext.newInstance(properties.getString(JAXB_CONTEXT_PATH));
			}
			// A new Unmarshaller per call, since JAXB contexts may be shared across threads but
			// unmarshallers need not be thread-safe.
			Unmarshaller unmarsh = jbc.createUnmarshaller();
			// Elements declared through an ObjectFactory rather than @XmlRootElement come back as
			// JAXBElement wrappers, so callers may need getValue.
			return unmarsh.unmarshal(element);
		} catch (JAXBException jbe) {
        	logger.error("JAXB exception occurred while unmarshalling" +
        			" element to object.", jbe);
			return null;
		} catch (ParserConfigurationException pce) {
			logger.error("Parser configuration exception occurred while unmarshalling" +
        			" element to object.", pce);
			return null;
		} catch (Exception e) {
			logger.error("Exception in unmarshalling element to object.", e);
			return null;
		}
    }
    
    /**
     * Receives a jaxb object and returns a w3c element.
     * The jaxb context path is read from the properties.
     * 
     * @param object the jaxb object
     * @return the w3c DOM element, or null on error
     */
    public Element object2Element(Object object){
		try{
			if(dbf == null){
				dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				db = dbf.newDocumentBuilder();
				jbc = JAXBContext.newInstance(properties.getString(JAXB_CONTEXT_PATH));
			}
			// Each call marshals into a fresh empty Document, so the returned root element belongs
			// to that document and must be imported or adopted before insertion into another DOM.
			Document doc = db.newDocument();
			marshaller = jbc.createMarshaller();
			// An object that is neither a JAXBElement nor an @XmlRootElement type fails here with
			// a JAXBException, which is logged and gives null.
			marshaller.marshal(object, doc);
			return doc.getDocumentElement();
		} catch (JAXBException jbe) {
        	logger.error("JAXB exception occurred while marshalling" +
        			" object to element.", jbe);
			return null;
		} catch (ParserConfigurationException pce) {
			logger.error("Parser configuration exception occurred while marshalling" +
        			" object to element.", pce);
			return null;
		} catch (Exception e) {
			logger.error("Exception in marshalling object to element.", e);
			return null;
		}
    }
    
 // use a Transformer for output
    public void logW3CDomElement(Element element){
		try{
			// A null element throws here and ends in the catch below, which logs it.
			logger.info("printing element: " + element.getClass());
			TransformerFactory tFactory =
			TransformerFactory.newInstance();
			// A transformer built without a stylesheet copies the DOM unchanged; INDENT only adds
			// line breaks for readability in the log.
			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter stringWriter = new StringWriter();
			StreamResult result = new StreamResult(stringWriter);
			DOMSource source = new DOMSource(element);
			transformer.transform(source, result);
			logger.info(stringWriter.toString());
		}catch(Exception e){
			logger.info("Error printing w3c dom element: " + e.getMessage());
			// Failures are logged at info, not error, with one line per stack frame.
			for (int i = 0; i < e.getStackTrace().length; i++) {
				logger.info(e.getStackTrace()[i]);
			}
		}
	}
	
	
}
