/*
 * Turns a metric name template for MongoTemplate-style calls into a concrete metric path, then
 * limits how many distinct paths may exist. buildMetricPath fills placeholders one after another:
 * database host and port through reflection on the invocation target, query criteria keys, class
 * names, and the string forms of the first two arguments. It passes the result to
 * buildMetricClampValidation. That method records new paths in a shared set until the clamp from
 * MongoClampConfiguration is reached, and after that rewrites new paths to end in "default". The
 * version flag, the feedback channel and the path set are static, so all instances share them.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;

public class MongoOperationsFormatter implements INameFormatter  {
	
	/**
	 * -1 means not yet checked, 0 means the target class has getMongoDbFactory, and 1 means it
	 * does not.
	 */
	static volatile int versionCheck = -1;
    private final static Module module = new Module("MongoOperationsFormatter");
    
    /**
     * Each constructor overwrites this shared channel, so every instance logs through the agent
     * passed most recently.
     */
    private static IModuleFeedbackChannel fModuleFeedback;

    public static final String kDefaultOperationName = "default";
	/**
	 * Accepted metric paths for all instances. Access is guarded by monitor. In this code the set
	 * only grows, and it never holds more entries than the clamp value in force when each path was
	 * added.
	 */
	public static HashSet<String> metricPaths = new HashSet<String>();

	private static final Object monitor = new Object();
    
    public MongoOperationsFormatter(IAgent agent) {
		fModuleFeedback = agent.IAgent_getModuleFeedback();
	}

	public String INameFormatter_format(String formattedName,
			InvocationData data) {
		return buildMetricPath(formattedName, data, module);
	}
	
	public String buildMetricPath (String formattedName, InvocationData data, Module module) {
        Object mongoTemplate = data.getInvocationObject();
        Object db = null;
        // Two reflection routes lead to the database object. With a factory, it is
        // getMongoDbFactory then getLegacyDb. Without one, it is getDb on the template.
        if (formattedName.contains("{database}")) {
            try {
            	// The method lookup runs only while the flag is -1. After that, every call reuses
            	// the cached result.
            	if (versionCheck == -1) {
                    checkMethodExist(mongoTemplate.getClass(), "getMongoDbFactory");
               	}
            	if (versionCheck == 0) {
                    Object mongoDbFactory = ReflectionUtils.invokeMethodOnObject(
                            mongoTemplate, "getMongoDbFactory", true, fModuleFeedback);
                    db = ReflectionUtils.invokeMethodOnObject(mongoDbFactory,
                        "getLegacyDb", true, fModuleFeedback);
                } else {
                    db = ReflectionUtils.invokeMethodOnObject(mongoTemplate,
                        "getDb", true, fModuleFeedback);
                }
                Object mongo = ReflectionUtils.invokeMethodOnObject(db,
                        "getMongo", true, fModuleFeedback);
                Object address = ReflectionUtils.invokeMethodOnObject(mongo,
                        "getAddress", true, fModuleFeedback);
                // When no address is available, the placeholder becomes plain "Mongo DB" with no
                // host or port.
                if (address != null) {
                    String host = (String) ReflectionUtils.invokeMethodOnObject(address,
                    		"getHost", true, fModuleFeedback);
                    Integer port = (Integer) ReflectionUtils.invokeMethodOnObject(address,
                    		"getPort", true, fModuleFeedback);
                    formattedName = formattedName.replace("{database}",
                            "Mongo DB on " + host + " at " + port);
                } else {
                    formattedName = formattedName.replace("{database}",
                            "Mongo DB");
                }
            } catch (Exception e) {
                formattedName = formattedName.replace("{database}", "Mongo DB");
                fModuleFeedback.debug(module, e.getMessage(), e);
                fModuleFeedback.error(module,
                        "Mongo DB might be down, Error formatting Database : "
                                + e.getMessage());
            }
        }

        // The keys of the first argument's criteria list are joined with spaces after "Criteria-".
        // For example, keys name and age give "Criteria-name age". An empty list, or any exception
        // such as a null list, leaves "No Criteria".
        if (formattedName.contains("{query-zero}")) {
            Object object = data.getInvocationParameterAsObject(0);
            String criteria = "No Criteria";
            try {
                List criterias = (List) ReflectionUtils.invokeMethodOnObject(object,
                        "getCriteria", false, fModuleFeedback);
                if (criterias.size() > 0) {
                    StringBuilder criteriaBuffer = new StringBuilder();
                    criteriaBuffer.append("Criteria-");
                    for (Object criteriaObject : criterias) {
                        String key = (String) ReflectionUtils.invokeMethodOnObject(
                                criteriaObject, "getKey", false, fModuleFeedback);
                        criteriaBuffer.append(key);
                        criteriaBuffer.append(" ");
                    }
                    criteria = criteriaBuffer.toString().trim();
                }
            } catch (Exception e) {
                fModuleFeedback.debug(module, e.getMessage(), e);
                fModuleFeedback.error(module, "Error formatting criteria: "
                        + e.getMessage());
            }
            formattedName = formattedName.replace("{query-zero}",
                    ReflectionUtils.formatToBeResourceSafe(criteria));
        }

        if (formattedName.contains("{object-class-zero}")) {
            Object object = data.getInvocationParameterAsObject(0);
            formattedName = formattedName.replace("{object-class-zero}",
                    ReflectionUtils.formatToBeResourceSafe(object.getClass().getName()));
        }

        // Argument 1 must be a Class. Its fully qualified name is made resource-safe before it is
        // inserted.
        if (formattedName.contains("{class-1}")) {
            @SuppressWarnings("rawtypes")
            Class clasz = (Class) data.getInvocationParameterAsObject(1);
            formattedName = formattedName.replace("{class-1}",
                    ReflectionUtils.formatToBeResourceSafe(clasz.getName()));
        }

        if (formattedName.contains("{class-zero}")) {
            @SuppressWarnings("rawtypes")
            Class clasz = (Class) data.getInvocationParameterAsObject(0);
            formattedName = formattedName.replace("{class-zero}",
                    ReflectionUtils.formatToBeResourceSafe(clasz.getName()));
        }

        // The first argument's toString output is used directly, so the metric name depends on how
        // that object prints itself.
        if (formattedName.contains("{0}")) {
            Object object = data.getInvocationParameterAsObject(0);
            formattedName = formattedName.replace("{0}",
                ReflectionUtils.formatToBeResourceSafe(object
                    .toString()));
        }

        if (formattedName.contains("{1}")) {
            Object object = data.getInvocationParameterAsObject(1);
            formattedName = formattedName.replace("{1}",
                ReflectionUtils.formatToBeResourceSafe(object
                    .toString()));
        }
        
 	   // The clamp check always runs last, on the fully substituted name, so the paths it compares
 	   // are the final ones.
 	   return buildMetricClampValidation(formattedName, data);
    }
	
    /**
     * Every public method is scanned, including inherited ones. A match is any method whose
     * toString text contains the name as a substring, not an exact name comparison.
     */
    public static void checkMethodExist (Class clazz, String methodName) throws NoSuchMethodException {
           
        int check = 1; //assume 1 and not the version that has the methodName
        Method[] methods = clazz.getMethods();
           for(Method method : methods) {
               if (method.toString().contains(methodName)) {
                check = 0;
                   break;
               }
           }
        // Set once, so no other thread sees a value before the probe ends.
        versionCheck = check;
       }
    
	/**
	 * A path already in the set is always returned unchanged. For a new path with clamp 20: if 19
	 * are stored, it is added, the count reaches 20, and a warning is logged. Any later new path
	 * is normalized. A clamp of zero normalizes every new path.
	 */
	public String buildMetricClampValidation (String metricPath, InvocationData data) {
		boolean normalized = false;
		
		synchronized (monitor) {
	     	if (!metricPaths.contains(metricPath)) {
	     		int currentMetricCount = metricPaths.size();
	     		int clampValue =  MongoClampConfiguration.getClampValue();
	     		if (fModuleFeedback.isDebugEnabled()) {
	     			fModuleFeedback.debug(module, "buildMetricClampValidation Current metric count "+ currentMetricCount + " clampValue " + clampValue);	     			
	     		}
	     		// Normalized paths are never added to the set, so once the clamp is reached the
	     		// set stays at its size.
	     		if (currentMetricCount < clampValue) {
	         		metricPaths.add(metricPath);
	         		if ((currentMetricCount + 1) == clampValue) {
	             		fModuleFeedback.warn("Spring Mongo DB metric clamp of " + clampValue + " reached, no more metrics for new Operations will be created. " +
	     						"All operations will be reported as default. If you wish to increase the clamp value, change the property -"+ MongoClampConfiguration.kSpringMongoClampHotPropertyKey);
	             			
	             	}
	     		} else {
	     			normalized = true;
	     		}
	
	     	}
		}
	     		
 		// The default path is built outside the lock, because it uses only the given string.
 		return normalized ? getDefaultMetricPath(metricPath): metricPath;
 	
	}
	
	/**
	 * The first two "|" segments are kept and the rest becomes "default". For example, "A|B|find"
	 * gives "A|B|default". A null path, or one with fewer than three segments, gives just
	 * "default".
	 */
	private String getDefaultMetricPath(String path) {
		final String defaultPath = MongoOperationsFormatter.kDefaultOperationName;
		if (path !=  null){
			String mPaths[] = path.split("\\|");
			if (mPaths.length > 2) {
				return mPaths[0] + "|" + mPaths[1]+"|" + defaultPath;
				
			}
		}
		return defaultPath;
	}
	

}
