/*
 * Turns Spring bean definitions reported by the registration tracer into permanent method
 * instrumentation, in two stages. registerBeanDefinition, static, skips names under
 * org.springframework, records each definition per registry and queues it by bean name. On each
 * heartbeat run, ITimestampedRunnable_execute snapshots the queue, resolves each definition's
 * class name by reflection, asks the helper for that class's methods, instruments those not named
 * like a public method of Object, and reports queue size and per-registry bean counts. The two
 * maps are static, so every detector instance and the tracer share them.
 */
package com.dorratra.field.spring.beans;

import com.dorratra.field.spring.SpringUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class BeanDetector implements ITimestampedRunnable {

    private static final String ERROR_DYNAMICALY_INSTRUMENTING_BEAN = "Error dynamicaly instrumenting Bean ";

    private static final String SPRING_BEAN_DETECTION_BEANS_TO_INSTRUMENT = "Spring|Bean Detection:Beans To Instrument";

    private static final String SPRING_BEAN_DETECTION_SKIPPED_BEANS = "Spring|Bean Detection:Skipped Beans";

    private static final String ORG_SPRINGFRAMEWORK = "org.springframework";

    private static final String GET_BEAN_CLASS_NAME = "getBeanClassName";

    private static final String SPRING_BEAN_DETECTION_INSTRUMENTED_BEANS = "Spring|Bean Detection:Instrumented Beans";

    private static final String SPRING_BEAN_DETECTION_INSTRUMENTED_BEAN_METHODS = "Spring|Bean Detection:Instrumented Bean Methods";

    private static final String SPRING_INSTRUMENTATION = "Spring-Instrumentation";

    /**
     * With bean name orders the template becomes "Spring|Beans|orders|{classname}|{method}"; the
     * placeholders are passed through unchanged.
     */
    private static final String CLASSNAME_METHOD = "|{classname}|{method}";

    private static final String SPRING_BEANS = "Spring|Beans|";

    private static final String SPRING_BEAN_DETECTION = "Spring|Bean Detection|";

    private static final String MONITORED_BEANS = ":Monitored Beans";

    private IAgent agent;

    private IntelligentInstrumentationHelper intelligentInstrumentationHelper;

    /**
     * Registry object to its own bean-name-to-definition map; read here only to report how many
     * beans each registry holds.
     */
    private static Map<Object, Map<String, Object>> beanMap = new ConcurrentHashMap<Object, Map<String, Object>>();

    /**
     * Definitions awaiting instrumentation, keyed by bean name alone, filled by
     * registerBeanDefinition and drained by execute.
     */
    private static Map<String, Object> beanToDoMap = new ConcurrentHashMap<String, Object>();

    /**
     * Names of Object's public methods; overloaded ones such as wait appear more than once, which
     * only repeats a check.
     */
    private List<String> methodsToSkip = new ArrayList<String>();

    /**
     *
     * @param agent
     *            The reference to the Introscope Agent.
     */
    public BeanDetector(IAgent agent) {
        this.agent = agent;
        this.intelligentInstrumentationHelper = new IntelligentInstrumentationHelper(agent);
        // getMethods returns the public methods of Object, such as equals, hashCode, toString,
        // getClass, wait and notify.
        Method[] methods = Object.class.getMethods();
        for (Method method : methods) {
            methodsToSkip.add(method.getName());
        }
        agent.IAgent_getModuleFeedback().info("Spring Monitoring Field Pack Version " + SpringUtils.VERSION);
    }

    /**
     * {@inheritDoc}
     */
    public void ITimestampedRunnable_execute(long inCurrentTime) {
        Map<String, Object> beanToDoMapCopy = new WeakHashMap<String, Object>();
        // The snapshot bounds this run to entries present now; entries added during
        // instrumentation wait for the next run.
        synchronized (beanToDoMap) {
            for (Map.Entry<String, Object> entry : beanToDoMap.entrySet()) {
                beanToDoMapCopy.put(entry.getKey(), entry.getValue());
            }
        }
        // Queue length is recorded before any instrumentation, so the data point counts work
        // found, not work done.
        agent.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(SPRING_BEAN_DETECTION_BEANS_TO_INSTRUMENT)
            .ILongAggregatingDataAccumulator_recordDataPoint(beanToDoMapCopy.size());
        for (Map.Entry<String, Object> entry : beanToDoMapCopy.entrySet()) {
            try {
                instrument(entry);
            } catch (Exception e) {
                agent.IAgent_getModuleFeedback().error(ERROR_DYNAMICALY_INSTRUMENTING_BEAN + entry.getKey());
                agent.IAgent_getModuleFeedback().error(e);
            }
            // Removed whether or not instrument threw, so a failing bean is not retried. A newer
            // definition registered under the name meanwhile stays queued for the next run.
            beanToDoMap.remove(entry.getKey(), entry.getValue());
        }

        // Each registry reports under a name built from its class's toString, e.g. "Spring|Bean
        // Detection|class com.example.Registry:Monitored Beans", so registries of one class share
        // a name.
        for (Object object : beanMap.keySet()) {
            agent.IAgent_getDataAccumulatorFactory()
                .safeGetLongIntervalCounterDataAccumulator(
                                                           SPRING_BEAN_DETECTION + object.getClass().toString() + MONITORED_BEANS)
                .ILongAggregatingDataAccumulator_recordDataPoint(beanMap.get(object).size());
        }
    }

    private void instrument(Map.Entry<String, Object> entry) throws SecurityException, IllegalArgumentException,
                                                             NoSuchMethodException, IllegalAccessException,
                                                             InvocationTargetException {
        String beanName = entry.getKey();
        Object beanDefinition = entry.getValue();
        String className = extractClassName(beanDefinition);
        // A definition without a class name has nothing to instrument and is left out of every
        // counter.
        if (className == null) {
            return;
        }
        List<Object> methods = new ArrayList<Object>();
        intelligentInstrumentationHelper.findMethods(className, methods);
        boolean instrumentable = false;
        for (Object object : methods) {
            DynamicInstrumentationResult.ClassMethodPair classMethodPair = (DynamicInstrumentationResult.ClassMethodPair) object;
            // Only a method named as one of the skipped names is skipped.
            if (isMethodToSkip(classMethodPair)) {
                continue;
            }
            // Each remaining method gets permanent instrumentation under the bean-specific metric
            // template and the Spring-Instrumentation group.
            InstrumentationInfoResult infoResult = intelligentInstrumentationHelper.addPermanentInstrumentation(classMethodPair.getMethodSignature(), className, SPRING_BEANS + beanName + CLASSNAME_METHOD,
                                                                           SPRING_INSTRUMENTATION);
            if (!infoResult.isError()) {
                agent.IAgent_getDataAccumulatorFactory().safeGetLongMonotonicallyIncreasingCounterDataAccumulator(SPRING_BEAN_DETECTION_INSTRUMENTED_BEAN_METHODS)
                    .ILongMonotonicallyIncreasingCounterDataAccumulator_increment();
                instrumentable = true;
            }
            // The status text is logged at info level for every attempt, successful or not.
            agent.IAgent_getModuleFeedback().info(infoResult.getErrorStatus());
        }
        // The bean counts once however many of its methods succeeded; e.g. 3 of 5 methods
        // instrumented adds 3 method increments and 1 bean incident.
        if (instrumentable) {
            agent.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(SPRING_BEAN_DETECTION_INSTRUMENTED_BEANS)
                .ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }

    private boolean isMethodToSkip(DynamicInstrumentationResult.ClassMethodPair classMethodPair) {
        for (String method : methodsToSkip) {
            // Appending "(" makes the match exact on the name: "toString" matches a signature
            // beginning "toString(" but not one beginning "toStringAll(".
            if (classMethodPair.getMethodSignature().startsWith(method + "(")) {
                return true;
            }
        }
        return false;
    }

    private String extractClassName(Object beanDefinition) throws SecurityException, NoSuchMethodException,
                                                          IllegalArgumentException, IllegalAccessException,
                                                          InvocationTargetException {
        // Only a public, possibly inherited, no-argument getBeanClassName is found; a definition
        // without one throws NoSuchMethodException, which reaches execute's catch.
        Method getBeanClassNameMethod = beanDefinition.getClass().getMethod(GET_BEAN_CLASS_NAME);
        getBeanClassNameMethod.setAccessible(true);
        return (String) getBeanClassNameMethod.invoke(beanDefinition);
    }

    /**
     * This method registers a bean definition. This method is called every time a bean definition is read.
     *
     *
     * @param beanRegistry The registry where the bean definition is stored
     * @param beanName The bean or definition name.
     * @param beanDefinition The bean definition.
     * @param agent The introscope Agent object.
     */
    public static void registerBeanDefinition(Object beanRegistry, String beanName, Object beanDefinition, IAgent agent) {
        // Bean names under the org.springframework prefix are counted as skipped and never stored
        // or queued.
        if (beanName.startsWith(ORG_SPRINGFRAMEWORK)) {
            agent.IAgent_getDataAccumulatorFactory()
                .safeGetLongMonotonicallyIncreasingCounterDataAccumulator(SPRING_BEAN_DETECTION_SKIPPED_BEANS)
                .ILongMonotonicallyIncreasingCounterDataAccumulator_increment();
            return;
        }
        Map<String, Object> beanPerRegistryMap = beanMap.get(beanRegistry);
        if (beanPerRegistryMap == null) {
            // Wrapped with Collections.synchronizedMap so its individual puts and size reads are
            // synchronized.
            beanPerRegistryMap = Collections.synchronizedMap(new WeakHashMap<String, Object>());
            beanMap.put(beanRegistry, beanPerRegistryMap);
        }
        beanPerRegistryMap.put(beanName, beanDefinition);
        // Re-registering a name replaces the queued definition, and the same name from two
        // registries leaves only the later one queued.
        beanToDoMap.put(beanName, beanDefinition);
    }

}
