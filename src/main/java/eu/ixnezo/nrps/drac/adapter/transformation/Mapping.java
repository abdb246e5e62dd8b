package eu.ixnezo.nrps.drac.adapter.transformation;

import com.nortel.www.drac._2007._07._03.ws.ct.draccommontypes.ValidCompletionTypeT;

import eu.ixnezo.nsp.webservice.reservation.AvailabilityCodeType;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.NOPLogger;
import org.apache.log4j.spi.NOPLoggerRepository;

/**
 * Static mapping methods for DRAC - NSP and NSP - DRAC data converting.
 * This class uses a properties file to load settings.
 * This properties file, called isolation.properties, must be available on the classpath.
 */
public class Mapping implements Names{
	/**
	 * Each cache is filled on first use and reused after that.
	 */
	private static Logger logger = null;
	private static ResourceBundle properties = null;
	private static Properties nsp_drac_tnaIDmapping = null;
	
	// Loads the NSP endpoint id to DRAC TNA mapping once and keeps it cached
	public static Properties get_nsp_drac_tnaIDmapping() throws Exception{
		try{
			if(nsp_drac_tnaIDmapping == null){
				Properties mapping = new Properties();
				// The mapping is read from this fixed file path, not from the classpath. Keys are
				// NSP endpoint ids and values are DRAC TNA ids.
				String filePathString = "c:/tnamapping.properties";
				// Cached only once loaded, so a failed load is retried on the next call.
				try(FileInputStream in = new FileInputStream(filePathString)){
					mapping.load(in);
				}
				nsp_drac_tnaIDmapping = mapping;
				return nsp_drac_tnaIDmapping;
			}
			//else: keep returning nsp_drac_tnaIDmapping
			return nsp_drac_tnaIDmapping;
		}catch(Exception e){
			// Each stack frame is logged on its own line, then the original exception is rethrown
			// to the caller.
			getLogger().info("Error getting tna identifier map: " + e.getMessage());
			for (int i = 0; i < e.getStackTrace().length; i++) {
				getLogger().info("      " + e.getStackTrace()[i].toString());
			}
			throw e;
		}
	}
	

	
	/**
	 * Returns the NSP endpoint id that is mapped to the given DRAC TNA,
	 * or an empty string if there is none.
	 * @param tna
	 * @return
	 * @throws Exception
	 */
	public static String get_nsp_endpoint(String tna) throws Exception{
		// Reverse lookup by value, scanning every entry. If several endpoints map to the same TNA,
		// which one is returned depends on hash iteration order. A null tna never matches, so it
		// yields "".
		for (Object key : get_nsp_drac_tnaIDmapping().keySet()) {
			if(get_nsp_drac_tnaIDmapping().get(key).equals(tna)){
				return key.toString();
			}
		}
		return "";
	}
	
	/**
	 * Maps a DRAC completion type to an NSP availability code.
	 * @param drac_completionType
	 * @return
	 */
	public static AvailabilityCodeType get_nsp_availabilityCode(ValidCompletionTypeT.Enum drac_completionType){
		// Every value except SUCCESS, including null, is reported as PATH_NOT_AVAILABLE.
		if(ValidCompletionTypeT.SUCCESS.equals(drac_completionType)){
			return AvailabilityCodeType.AVAILABLE;
		}else{
			return AvailabilityCodeType.PATH_NOT_AVAILABLE;
		}
	}
	
	
	/**
	 * When the logger name cannot be read from isolation.properties, the warning goes to stdout and
	 * the returned logger drops every message.
	 */
	private static Logger getLogger() throws Exception {
		if(logger == null){
			try{
				// This goes through getProperties(), which itself calls back into getLogger(). The
				// recursion ends only because each side fills its field before making the call.
				logger = Logger.getLogger(getProperties().getString(ADAPTER_LOGGER));
			}catch(Exception e){
				System.out.println("WARNING - log4j logging for Mapping not enabled");
			}
			if(logger == null){
				System.out.println("WARNING - log4j logging for Mapping not enabled." +
						" log4j properties file can be found in classes dir.");
				logger = new NOPLogger(new NOPLoggerRepository(), Mapping.class.getName());
			}else{
				logger.info("log4j logging for Mapping enabled." +
						" log4j properties file can be found in classes dir.");
			}
		}
		return logger;
	}

	/**
	 * Loads a ResourceBundle containing the properties named in Names, e.g. Names.ADAPTER_LOGGER.
	 * 
	 * @return
	 */
	private static ResourceBundle getProperties(){
		if(properties == null){
			try{
				// Assigned before getLogger() is called. getLogger() reads properties through
				// getProperties(), so this order is what stops the two methods from recursing
				// without end.
				properties = ResourceBundle.getBundle("isolation");
				if(getLogger() == null){
					System.out.println("OK - Mapping properties loaded");
				}else{
					logger.info("OK - Mapping properties loaded");
				}
			}catch(Exception e){
				if(logger == null){
					System.out.println("Exception in Mapping getProperties() == "+ e);
					if(properties != null && properties.getKeys() == null){
						System.out.println("ERROR - isolation.properties file is empty");
					}
				}else{
					logger.error("Exception in Mapping getProperties() == "+ e);
					if(properties != null && properties.getKeys() == null){
						logger.error("ERROR - isolation.properties file is empty");
					}
				}
			}
		}
		return properties;
	}
	
	
	
}
