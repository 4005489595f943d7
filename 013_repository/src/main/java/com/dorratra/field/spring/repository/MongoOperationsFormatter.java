/*
 * Builds operation metric names by replacing placeholders with data reached from the invoked
 * template object and the call's arguments, then caps how many distinct names exist. Each new name
 * takes a slot from a shared counter, checked against the clamp from MongoClampConfiguration.
 * Names over the cap become the first two path segments plus default, and the full name is saved
 * on the invocation data for MongoDBContentTracer to report. versionCheck, metricPaths and the
 * counter are static, so all instances share one clamp budget.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MongoOperationsFormatter implements INameFormatter {
      
      /** -1 until checked, 0 if the template has getMongoDbFactory, 1 otherwise. */
      static volatile int versionCheck = -1;
      
      private final static Module module = new Module("SpringMongo");
      
      private IModuleFeedbackChannel fModuleFeedback;
      
      /**
       * When a name is clamped, this replaces the third path segment, and any segments after it
       * are dropped.
       */
      public final static String kDefaultOperationName = "default";
      
      /** Metric paths already created, counted against the clamp. */
      public static ConcurrentHashMap<String, String> metricPaths = new ConcurrentHashMap<String, String>();
      /**
       * Static and set only by the first constructor, so every instance counts against the first
       * agent's counter.
       */
      private static IGuaranteedCounter fOperationsCounter;
      private IAgent agent = null;

      /**
       * Instantiates a new mongo operations formatter.
       *
       * @param agent the agent
       */
      public MongoOperationsFormatter(IAgent agent) {
            this.fModuleFeedback = agent.IAgent_getModuleFeedback();
            if(fOperationsCounter == null)
                  fOperationsCounter = agent.IAgent_getGuaranteedCounter();
            this.agent = agent;
      }

      /**
       * Delegates using the static module; the returned name has already passed the clamp check.
       */
      public String INameFormatter_format(String formattedName,
                  InvocationData invocationData) {

            return buildMetricPath(formattedName, invocationData,
                        module);
      }

      /**
       * The metric path format is completed by filling the information from the mongo template and the invocation parameters and building the complete name.
       * 
       * This default formatter recognizes certain placeholders and fills them with appropriate information. 
       * @param formattedName the formatted name
       * @param invocationData the invocation data
       * @param module the module
       * @return the string
       */
      public String buildMetricPath(String formattedName,
                  InvocationData invocationData, Module module) {
            // Placeholders are filled in a fixed order: {database}, {query-zero},
            // {object-class-zero}, {class-1}, {class-zero}, {0}, {1}. Text inserted by an earlier
            // step is scanned by the later ones.
            Object mongoTemplate = invocationData.getInvocationObject();
            Object db = null;

            /************************************************************
             * {database}
             ************************************************************/


            if (formattedName.contains("{database}")) {
                  try {
                  	
                  	// Decided once for the process from the first template class seen; later
                  	// templates reuse the stored answer without their own class being checked.
                  	if(versionCheck == -1) {
                  		checkMethodExist(mongoTemplate.getClass(), "getMongoDbFactory");
                  	}
                  	
                  	// A value of 0 means the template exposes getMongoDbFactory, so the database
                  	// comes from the factory's getLegacyDb; otherwise the template's own getDb is
                  	// called.
                  	if(versionCheck == 0) {
	                        Object mongoDbFactory = ReflectionUtils
	                                    .invokeMethodOnObject(mongoTemplate,
	                                                "getMongoDbFactory", true,
	                                                fModuleFeedback);
	                        db = ReflectionUtils.invokeMethodOnObject(
	                                    mongoDbFactory, "getLegacyDb", true, fModuleFeedback);
                  	} else {
                  		db = ReflectionUtils.invokeMethodOnObject(
                                        mongoTemplate, "getDb", true, fModuleFeedback);
                  	}
                  		
                        Object mongo = ReflectionUtils.invokeMethodOnObject(db,
                                    "getMongo", true, fModuleFeedback);
                        Object address = ReflectionUtils.invokeMethodOnObject(
                                    mongo, "getAddress", true, fModuleFeedback);
                        // A null address yields the plain label. Otherwise host and port are used,
                        // so db1 and 27017 give Mongo DB on db1 at 27017.
                        if (address != null) {
                              String host = (String) ReflectionUtils
                                          .invokeMethodOnObject(address, "getHost",
                                                      true, fModuleFeedback);

                              Integer port = (Integer) ReflectionUtils
                                          .invokeMethodOnObject(address, "getPort",
                                                      true, fModuleFeedback);
                              StringBuilder nodeName = new StringBuilder();
                              nodeName.append("Mongo DB on ").append(host)
                                          .append(" at ").append(port);
                              formattedName = StringUtils.replace(formattedName,
                                          "{database}", nodeName.toString());
                        } else {
                              formattedName = StringUtils.replace(formattedName,
                                          "{database}", "Mongo DB");
                        }
                  } catch (Exception e) {
                        // Any failure along this reflective chain still resolves the placeholder
                        // to the plain label, so the name stays usable; the error is logged each
                        // time it happens.
                        formattedName = formattedName
                                    .replace("{database}", "Mongo DB");
                        fModuleFeedback.debug(module, e.getMessage(), e);
                        fModuleFeedback.error(module,
                                    "Mongo DB might be down, Error formatting Database : " + e.getMessage());
                  }
            }

            /************************************************************
             * {query-zero}
             ************************************************************/                   

            if (formattedName.contains("{query-zero}")) {
                  // Argument 0 must answer getCriteria with a List whose elements answer getKey.
                  Object object = invocationData.getInvocationParameterAsObject(0);
                  // Kept if the list is empty or any lookup fails, and because the replacement
                  // runs after the try, the placeholder is always filled.
                  String criteria = "No Criteria";
                  try {
                        List criterias = (List) ReflectionUtils.invokeMethodOnObject(
                                              object, "getCriteria", false, fModuleFeedback);

                              if (criterias.size() > 0) {
                              // Keys are joined with spaces after the Criteria- prefix, and the
                              // trailing space is trimmed; keys name and age give Criteria-name
                              // age.
                              StringBuilder criteriaBuffer = new StringBuilder(
                                          "Criteria-");
                              for (Object criteriaObject : criterias) {
                                    String key = (String) ReflectionUtils
                                                .invokeMethodOnObject(criteriaObject,
                                                            "getKey", false, fModuleFeedback);
                                    criteriaBuffer.append(key).append(" ");
                              }
                              criteria = criteriaBuffer.toString().trim();
                        }
                  } catch (Exception e) {
                        fModuleFeedback.debug(module, e.getMessage(), e);
                        fModuleFeedback.error(module,
                                    "Error formatting criteria: " + e.getMessage());
                  }
                  // The criteria text is passed through formatToBeResourceSafe before insertion,
                  // as are all the substitutions after it.
                  formattedName = StringUtils.replace(formattedName,
                        "{query-zero}", ReflectionUtils.formatToBeResourceSafe(criteria));
            }

            /************************************************************
             * {object-class-zero}
             ************************************************************/               
            
            if (formattedName.contains("{object-class-zero}")) {
                  // From here on the substitutions are not wrapped in a try. A null argument or a
                  // failed cast propagates out of the formatter instead of leaving a fallback
                  // label.
                  Object object = invocationData.getInvocationParameterAsObject(0);
                  formattedName = StringUtils.replace(formattedName,
                              "{object-class-zero}", ReflectionUtils.formatToBeResourceSafe(object.getClass().getName()));
            }

            /************************************************************
             * {class-1}
             ************************************************************/                   
            
            if (formattedName.contains("{class-1}")) {
                  // Argument 1 must itself be a Class, and its fully qualified name is inserted.
                  Class clasz = (Class) invocationData
                              .getInvocationParameterAsObject(1);
                  formattedName = StringUtils.replace(formattedName, "{class-1}",
                              ReflectionUtils.formatToBeResourceSafe(clasz.getName()));
            }

            /************************************************************
             * {class-zero}
             ************************************************************/                   
            
            if (formattedName.contains("{class-zero}")) {
                  // Same as {class-1}, but for argument 0.
                  Class clasz = (Class) invocationData
                              .getInvocationParameterAsObject(0);
                  formattedName = StringUtils.replace(formattedName, "{class-zero}",
                              ReflectionUtils.formatToBeResourceSafe(clasz.getName()));
            }

            /************************************************************
             * {0}
             ************************************************************/                   
            
            if (formattedName.contains("{0}")) {
                  // Uses the argument's toString, so the label is whatever that type prints.
                  Object object = invocationData.getInvocationParameterAsObject(0);
                  formattedName = StringUtils.replace(formattedName, "{0}",
                              ReflectionUtils.formatToBeResourceSafe(object.toString()));
            }

            /************************************************************
             * {1}
             ************************************************************/                   
            
            if (formattedName.contains("{1}")) {
                  Object object = invocationData.getInvocationParameterAsObject(1);
                  formattedName = StringUtils.replace(formattedName, "{1}",
                              ReflectionUtils.formatToBeResourceSafe(object.toString()));
            }

            // Every placeholder pass is done before clamping, so the clamp counts fully resolved
            // names.
            return buildMetricClampValidation(formattedName, invocationData);
      }
      
      /**
       * Matching is on the method's toString, so any public method whose signature contains the
       * name counts. versionCheck ends at 0 if a match is found and 1 if not, set once so no
       * other thread sees a value before the probe ends.
       */
      public static void checkMethodExist(Class clazz, String methodName) throws NoSuchMethodException {
    	  int check = 1;
    	  // getMethods includes inherited public methods, so a method declared only on a
    	  // superclass still sets the result to 0.
    	  Method[] methods = clazz.getMethods();
    	  for (Method method : methods) {
			if(method.toString().contains(methodName)) {
				check = 0;
				break;
			}
		}
    	  versionCheck = check;
      }
      
      /**
       * Returns the name unchanged if it was already registered or a slot is granted, and
       * otherwise returns the clamped default. Known names skip the counter entirely, so repeated
       * calls for the same operation cost no slot.
       */
      public String buildMetricClampValidation(String criteriaMetricPath, InvocationData invocationData) {

    	String metricPath = "";

        if(metricPaths.containsKey(criteriaMetricPath)) {
            return criteriaMetricPath;
        }
        // A refused name is not added to metricPaths. Every later call for it runs checkClamp
        // again and, past the cap, gets the default name again.
        if(!checkClamp(fModuleFeedback)) {
        	return getDefaultMetricPath(criteriaMetricPath, invocationData);
        } else {
        	// putIfAbsent returns null only for the thread that actually inserted the key, and
        	// that thread keeps the slot.
        	metricPath = metricPaths.putIfAbsent(criteriaMetricPath, "");
        	// another thread already registered this path, give back the counted slot (none is
        	// counted when the clamp is off)
        	if(metricPath != null && MongoClampConfiguration.getClampValue() >= 0) {
        		fOperationsCounter.prev();
        	}
        }
        
        return criteriaMetricPath;
	}
      
      /**
       * Returns true to allow a new name, and a negative clamp disables counting. Otherwise next()
       * is taken. Below the clamp the name is allowed; equal to the clamp it warns and is still
       * allowed; above it the increment is undone with prev() and refused. With clamp 2 and next()
       * yielding 1, 2, 3, the first two pass, the second warns, and the third is refused. Undoing
       * the increment keeps the counter from growing on each refused call.
       */
      private boolean checkClamp(IModuleFeedbackChannel feedback) {
      	int clampValue = MongoClampConfiguration.getClampValue();
      	if(clampValue < 0) {
              return true;
        }
      	int operationCount = fOperationsCounter.next();
          if(operationCount >= clampValue) {
              if(operationCount == clampValue) {
            	  	feedback.warn(
                              "Spring Mongo DB metric clamp of " + clampValue + " reached, no more metrics for new Operations will be created." +
                              " All operations will be reported as default. If you wish to increase the clamp value, change the property -" + 
                              MongoClampConfiguration.kSpringMongoClampHotPropertyKey);
                return true;
            } else {
                fOperationsCounter.prev();
                return false;
            }
        } else return true;
      }
      
      /**
       * Only names with more than two |-separated segments are collapsed: a|b|c|d becomes
       * a|b|default, and the full name is stored under Actual Path on the invocation data. A null
       * name, or one with two or fewer segments, is returned as is and nothing is stored.
       */
      private String getDefaultMetricPath(String criteriaMetricPath, InvocationData invocationData) {
    	   StringBuilder finalPath = null;
           if(criteriaMetricPath != null) {
               finalPath = new StringBuilder();
               // split takes a regex, hence the escaped pipe.
               String[] mPaths = criteriaMetricPath.split("\\|");
               if(mPaths.length > 2) {
                   invocationData.put("Actual Path", criteriaMetricPath);
                   finalPath.append(mPaths[0]).append("|").append(mPaths[1]).append("|").append(kDefaultOperationName);
                   return finalPath.toString();
               }
           }
           return criteriaMetricPath;
      }

}
