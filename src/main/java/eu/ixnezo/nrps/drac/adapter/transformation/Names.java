/*
 * Property keys read from the isolation resource bundle; Transformation and Mapping implement this
 * interface so they can use the keys unqualified.
 */
package eu.ixnezo.nrps.drac.adapter.transformation;

/**
 * Contains the property keys used in other classes.
 */
public interface Names {
	public static final String ADAPTER_LOGGER = "adapterLogger";
	/**
	 * Names the JAXB package path that Transformation's marshalling helpers build their context
	 * from.
	 */
	public static final String JAXB_CONTEXT_PATH = "jaxbContextPath";
	public static final String DRAC_CLIENT_USER_ID = "dracClientUserId";
	public static final String DRAC_CLIENT_PASSWORD = "dracClientPassword";
	/**
	 * Transformation uses this billing-group value for the billing group and for both the source
	 * and target endpoint user groups.
	 */
	public static final String PHOSP_DEFAULT_USER_BILLING_GROUP = "defaultUserBillingGroup";
	public static final String PHOSP_DEFAULT_USER_RESOURCE_GROUP = "defaultUserResourceGroup";
	public static final String DEFAULT_NSP_ID = "defaultNspId";
	public static final String DEFAULT_NSP_USER_ID = "defaultNspUserId";
	public static final String DEFAULT_NRPS_DRAC_ID = "defaultDracNrpsId";
	public static final String SCHEDULE_ID_PREFIX = "scheduleIdPrefix";
	public static final String SERVICE_ID_PREFIX = "serviceIdPrefix";
	public static final String ATTRIBUTED_URI_TYPE_VALUE = "attributedURITypeValue";
	
	
}
