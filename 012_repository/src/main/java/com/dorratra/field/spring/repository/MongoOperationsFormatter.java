/*
 * Turns a metric name template into a concrete Spring Mongo metric path, and limits how many
 * distinct paths can exist. buildMetricPath fills placeholders in a fixed order from the invoked
 * template object and its first two arguments, reaching driver objects through reflection. It then
 * hands the result to buildMetricClampValidation. Admitted paths go into the shared metricPaths
 * map, and a shared counter tracks how many slots are taken. Once the limit from
 * MongoClampConfiguration is passed, new paths collapse to one ending in "default", and the full
 * path is kept in the invocation data.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MongoOperationsFormatter implements INameFormatter {
	
	private static final String MONGO_CLIENT_IMPL = "MongoClientImpl";

	private static final String[] EMPTY_STRING = new String[0];
	
	private static final Object[] EMPTY_ARGS = new Object[0];
	
	/**
	 * -1 until checkMethodExist runs, then 0 if the template class has a public method matching
	 * getMongoDbFactory and 1 if not; volatile so a value written by one thread is seen by the
	 * others.
	 */
	static volatile int versionCheck = -1;

	private static final Module module = new Module("SpringMongo");

	private IModuleFeedbackChannel fModuleFeedback;
	public static final String kDefaultOperationName = "default";
	/**
	 * Shared by all instances; keys are admitted paths, and the values this class puts in are
	 * empty strings.
	 */
	public static ConcurrentHashMap<String, String> metricPaths = new ConcurrentHashMap<String, String>();
	/**
	 * Static and set from the first agent passed to a constructor; each slot taken in checkClamp
	 * is one next() call, and prev() gives it back.
	 */
	private static IGuaranteedCounter fOperationsCounter;
	private IAgent agent = null;

	public MongoOperationsFormatter(IAgent agent) {

		fModuleFeedback = agent.IAgent_getModuleFeedback();
		if (null == fOperationsCounter)
			fOperationsCounter = agent.IAgent_getGuaranteedCounter();
		this.agent = agent;
	}

	public String INameFormatter_format(String formattedName, InvocationData data) {

		return buildMetricPath(formattedName, data, module);
	}

	/**
	 * {database} and {query-zero} catch their own errors and fall back to fixed text; the class
	 * and argument placeholders are outside any try, so an exception from them reaches the caller.
	 */
	public String buildMetricPath(String formattedName, InvocationData data, Module module) {

		Object mongoTemplate = data.getInvocationObject();

		if (formattedName.contains("{database}")) {

			try {

				Object address = getAddressObj(mongoTemplate);

				if (null != address) {

					String host = (String) ReflectionUtils.invokeMethodOnObject(address, "getHost", true,
							fModuleFeedback);

					Integer port = (Integer) ReflectionUtils.invokeMethodOnObject(address, "getPort", true,
							fModuleFeedback);

					StringBuilder nodeName = new StringBuilder();
					// With host db1 and port 27017 this gives "Mongo DB on db1 at 27017".
					nodeName.append("Mongo DB on ").append(host).append(" at ").append(port);

					formattedName = StringUtils.replace(formattedName, "{database}", nodeName.toString());
				} else {

					// No address was found, so only the generic name is used.
					formattedName = StringUtils.replace(formattedName, "{database}", "Mongo DB");
				}

			} catch (Exception e) {
				formattedName = formattedName.replace("{database}", "Mongo DB");

				fModuleFeedback.debug(module, e.getMessage(), e);
				fModuleFeedback.error(module, "Mongo DB might be down, Error formatting Database : " + e.getMessage());
			}
		}

		if (formattedName.contains("{query-zero}")) {

			Object object = data.getInvocationParameterAsObject(0);

			// Kept if the list is empty or any lookup fails, because the buffer is copied in only
			// after every key has been read.
			String criteria = "No Criteria";
			try {

				List criterias = (List) ReflectionUtils.invokeMethodOnObject(object, "getCriteria", false,
						fModuleFeedback);

				if (criterias.size() > 0) {

					StringBuilder criteriaBuffer = new StringBuilder("Criteria-");

					for (Object criteriaObject : criterias) {

						String key = (String) ReflectionUtils.invokeMethodOnObject(criteriaObject, "getKey", false,
								fModuleFeedback);

						criteriaBuffer.append(key);

						criteriaBuffer.append(" ");
					}

					// Keys name and age give "Criteria-name age"; trim drops the trailing space.
					criteria = criteriaBuffer.toString().trim();

				}

			} catch (Exception e) {
				fModuleFeedback.debug(module, e.getMessage(), e);
				fModuleFeedback.error(module, "Error formatting criteria: " + e.getMessage());
			}

			formattedName = StringUtils.replace(formattedName, "{query-zero}",
					ReflectionUtils.formatToBeResourceSafe(criteria));
		}

		if (formattedName.contains("{object-class-zero}")) {

			Object object = data.getInvocationParameterAsObject(0);

			formattedName = StringUtils.replace(formattedName, "{object-class-zero}",
					ReflectionUtils.formatToBeResourceSafe(object.getClass().getName()));
		}

		if (formattedName.contains("{class-1}")) {

			Class clasz = (Class) data.getInvocationParameterAsObject(1);

			formattedName = StringUtils.replace(formattedName, "{class-1}",
					ReflectionUtils.formatToBeResourceSafe(clasz.getName()));
		}

		if (formattedName.contains("{class-zero}")) {

			Class clasz = (Class) data.getInvocationParameterAsObject(0);

			formattedName = StringUtils.replace(formattedName, "{class-zero}",
					ReflectionUtils.formatToBeResourceSafe(clasz.getName()));
		}

		if (formattedName.contains("{0}")) {
			Object object = data.getInvocationParameterAsObject(0);
			formattedName = StringUtils.replace(formattedName, "{0}",
					ReflectionUtils.formatToBeResourceSafe(object.toString()));
		}
		
		if (formattedName.contains("{1}")) {
			Object object = data.getInvocationParameterAsObject(1);
			formattedName = StringUtils.replace(formattedName, "{1}",
					ReflectionUtils.formatToBeResourceSafe(object.toString()));
		}

		// Every filled path goes through the clamp, which may swap it for the default path.
		return buildMetricClampValidation(formattedName, data);
	}

	/**
	 * This method will return Address object from Mongo or MongoCient or null if it
	 * wasn't found.
	 * 
	 * @param mongoTemplate
	 * @return
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws ReflectionLookupException
	 */
	private Object getAddressObj(Object mongoTemplate)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ReflectionLookupException {

		Object mongo = null;

		// The probe runs while versionCheck is still -1, and its result picks the branch for later
		// calls.
		if (versionCheck == -1)
			checkMethodExist(mongoTemplate.getClass(), "getMongoDbFactory");

		if (versionCheck == 0) {

			// template exposes getMongoDbFactory: resolve the primary server via the cluster description
			
			Object mongoDbFactory = ReflectionUtils.invokeMethodOnObject(mongoTemplate, "getMongoDbFactory", true,
					fModuleFeedback);
			
			// getMongoClient is looked up on the factory's superclass rather than on the factory's
			// own class.
			Object mongoClient = ReflectionUtils.invokeMethodOnObject(mongoDbFactory.getClass().getSuperclass(), mongoDbFactory,
					"getMongoClient", EMPTY_STRING, EMPTY_ARGS, false, fModuleFeedback);

			Object clusterDes;
			
			// A client whose simple class name is MongoClientImpl is asked directly; any other
			// client has getClusterDescription looked up on its superclass.
			if(MONGO_CLIENT_IMPL.equals(mongoClient.getClass().getSimpleName()))
				clusterDes = ReflectionUtils.invokeMethodOnObject(mongoClient, "getClusterDescription", true, fModuleFeedback);
			else
				clusterDes = ReflectionUtils.invokeMethodOnObject(mongoClient.getClass().getSuperclass(), mongoClient, "getClusterDescription", EMPTY_STRING, EMPTY_ARGS, false, fModuleFeedback);
						

			Object serverDesList = ReflectionUtils.invokeMethodOnObject(clusterDes, "getServerDescriptions", true,
					fModuleFeedback);

			// In this branch mongo is the primary server description, not a client, and getAddress
			// is called on it below.
			mongo = getServerDescriptionObj(serverDesList);

		} else {

			// older template: go through getDb().getMongo()
			
			Object db = ReflectionUtils.invokeMethodOnObject(mongoTemplate, "getDb", true, fModuleFeedback);
			mongo = ReflectionUtils.invokeMethodOnObject(db, "getMongo", true, fModuleFeedback);

		}

		// Null here, from an empty list or a list with no primary server, makes the caller use
		// plain "Mongo DB".
		if (mongo != null)
			return ReflectionUtils.invokeMethodOnObject(mongo, "getAddress", true, fModuleFeedback);
		else
			return null;

	}

	/**
	 * ServerDescriptions serverDesList should match the one whose method isPrimary() returns true.
	 * 
	 * @param serverDesList
	 * @return ServerDescription object from the list matching isPrimary() true
	 */
	private Object getServerDescriptionObj(Object serverDesList) {

		if (serverDesList == null)
			return null;

		try {

			List serverDescriptions = (List) serverDesList;

			if (serverDescriptions.isEmpty())
				return null;

			// Returns the first description whose isPrimary is true; null entries are skipped, and
			// a list with no primary yields null.
			for (int idx = 0; idx < serverDescriptions.size(); idx++) {

				Object serverDescription = serverDescriptions.get(idx);

				if (serverDescription != null) {
					boolean isPrimary = (Boolean) ReflectionUtils.invokeMethodOnObject(serverDescription, "isPrimary", true,
							fModuleFeedback);

					if (isPrimary)
						return serverDescription;
				}
			}

		} catch (Exception ex) {
			// Errors such as the argument not being a List are only traced and turn into null.
			if (fModuleFeedback.isTraceEnabled())
				fModuleFeedback.trace(module, "Error while getting primary ServerDescription : " + ex);
			return null;
		}

		return null;

	}

	public static void checkMethodExist(Class clazz, String methodName) throws NoSuchMethodException {

		// Matches a substring of each public method's full signature, so any method whose name
		// contains methodName also counts. The result is set once, so no other thread sees a
		// value before the probe ends.
		int check = 1;

		Method[] methods = clazz.getMethods();

		for (Method method : methods) {

			if (method.toString().contains(methodName)) {

				check = 0;

				break;
			}
		}
		versionCheck = check;
	}

	public String buildMetricClampValidation(String metricPath, InvocationData data) {

		String key = "";
		
		if (metricPaths.containsKey(metricPath)) {
			
			// If the metric path is already in the collection, we assume the clamp threshold has not been reached
			
			return metricPath;
		}

		if (!checkClamp(fModuleFeedback)) {
			
			// clamp has been reached - return a default path instead of constructing a new one
			
			return getDefaultMetricPath(metricPath, data);
		}

		// Another thread may have admitted the same path between the containsKey check and here; a
		// non-null result means so, and the slot taken in checkClamp is handed back so that one
		// path uses one slot.
		key = metricPaths.putIfAbsent(metricPath, "");

		// The clampValue test mirrors checkClamp, which takes no slot when the limit is negative.
		if (key != null && MongoClampConfiguration.getClampValue() >= 0) { // key already present, and a slot was taken

			fOperationsCounter.prev();

		}
		
		return metricPath;
	}

	private boolean checkClamp(IModuleFeedbackChannel feedback) {

		int clampValue = MongoClampConfiguration.getClampValue();

		if (clampValue >= 0) {
			// With a clamp of 100, a returned count below 100 admits the path. Exactly 100 admits
			// it and logs the warning. Anything above gives the slot back and rejects the path.
			int operationCount = fOperationsCounter.next();
			if (operationCount >= clampValue) {
				if (operationCount == clampValue) {
					feedback.warn("Spring Mongo DB metric clamp of " + clampValue
							+ " reached, no more metrics for new Operations will be created."
							+ " All operations will be reported as " + kDefaultOperationName + "."
							+ " If you wish to increase the clamp value, change the property -"
							+ MongoClampConfiguration.kSpringMongoClampHotPropertyKey);

					return true;
				}

				fOperationsCounter.prev();

				return false;
			}
		}

		return true;
	}

	private String getDefaultMetricPath(String path, InvocationData data) {
		
		StringBuilder finalPath = null;
		
		if (null != path) {
			
			finalPath = new StringBuilder();

			// Split on the literal bar, so "A|B|C|D" keeps A and B and becomes "A|B|default".
			String[] mPaths = path.split("\\|");
			
			// Null paths and paths with fewer than three segments are returned unchanged and store
			// nothing.
			if (mPaths.length > 2) {
				
				// Saved so that MongoDBContentTracer can report the full path as a parameter.
				data.put("Actual Path", path);

				finalPath.append(mPaths[0]).append("|").append(mPaths[1]).append("|")
						.append(kDefaultOperationName);
				
				return finalPath.toString();
			}
		}

		return path;
	}

}
