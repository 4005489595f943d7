package com.dorratra.field.spring.beans;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.ICodeIntrospectionService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.List;

/**
 * Provides different access to methods which support
 * Intelligent Instrumentation. It is a helper class for the MBean.
 */
public class IntelligentInstrumentationHelper {

   private static final String TRACER_TYPE_PARAMETER_IS_NOT_VALID = "Tracer Type parameter is not valid";

   /**
    * Dynamic Blame Point Tracer string.
    */
   private static final String DYNAMIC_BLAME_POINT_TRACER = "DynamicBlamePointTracer";

   /**
    * Critical error when Instrumentation Transformer is not working properly.
    */
   private static final String AGENT_INSTRUMENTATION_TRANSFORMER_OR_ITS_SERVICER_ARE_NOT_SET = "Agent Instrumentation Transformer or its servicer are not set";

   /**
    * Critical error when Agent's dynamic instrumentation flag is not set.
    */
   private static final String AGENT_DYNAMIC_INSTRUMENTATION_PROPERTY_NOT_SET = "Agent dynamic instrumentation property is not set or is set to false";

   /**
    * Error when the agent is busy with another instrumentation.
    */
   private static final String AGENT_IS_BUSY = "Agent is busy";

   /**
    * Error when the Java environment does not support dynamic instrumentation.
    */
   private static final String DYNAMIC_INSTRUMENTATION_NOT_AVAILABLE = "Agent is running in a Java environment that does not support DynamicInstrumentation";

   /**
    * <code>kRemoteAgentDynamicInstrumentationEnabledKey</code> is the property
    * used to enable or disable dynamic instrumentation.
    */
   private static final String kRemoteAgentDynamicInstrumentationEnabledKey = "introscope.agent.remoteagentdynamicinstrumentation.enabled";

   /**
    * This is a static variable that is initialized in a static block which determines
    * whether or not Instrumentation is available in this VM
    */
   private static final boolean fIsInstrumentationAvailable;
   static {
      // Stays false unless the lookup below succeeds, so any failure reports instrumentation as
      // unavailable.
      boolean value = false;

      try {
         // The java.lang.instrument API is looked up by name so that this class still loads on a
         // VM without it. Throwable is caught, so linkage errors count as "not available" too.
         Class instrumentationClass = Class.forName( "java.lang.instrument.Instrumentation" );
         value = instrumentationClass != null;
      }
      catch (Throwable t) {
         // if any error occurs in this search for Instrumentation, then we will just assume it does not
         // exist
         value = false;
      }
      // This is computed once per class load. Every helper instance shares the result.
      fIsInstrumentationAvailable = value;
   }

   /** kModule is the module used for logging */
   private static final Module kModule = new Module( "IntelligentInstrumentation" );
   
   /**
    * Object for accessing Agent. Used for calling Agent methods 
    */
   private IAgent agent;

   /**
    * <code>kBusyReentrancy</code> is a thread-local counter of how deeply the current thread
    * has entered the "busy" section, so that reentrancy can be detected.
    */
   private static ThreadLocal kBusyReentrancy = new ThreadLocal() {
      // The counter is static and per thread. It is shared by all helper instances, and each
      // thread starts at depth 0.
      @Override
      protected Object initialValue() {
         return new Integer( 0 );
      }
   };


   /**
    * Creates a new IntelligentInstrumentationHelper
    *
    * @param agent Object for accessing Agent. Used for calling Agent methods
    */
   public IntelligentInstrumentationHelper( IAgent agent ) {
      this.agent = agent;
   }


   /**
    * Returns Agent object which was used to instantiate this helper object
    *
    * @return IAgent
    */
   public IAgent getAgent() {
      return agent;
   }




   /**
    * This is a helper for finding the methods in the
    * application server runtime that match patterns. It is
    * helpful when trying to identify the methods to instrument
    * in an application
    *
    * @param classPattern Pattern for Class matching
    * @param result List to store resulting matches
    * @see ICodeIntrospectionService
    */
   public void findMethods( String classPattern, List<Object> result ) {
      // The service fills the caller's list in place; nothing is returned.
      getCodeIntrospectionService().getMethods( classPattern, result );
   }


   /**
    * Instruments directly the methods using the pattern
    *
    * @param methodPattern Method matching pattern to be instrumented
    * @param classPattern Class matching pattern for insrumentation
    * @param resourceName Name of resource in agent to be used in PBD
    * @param groupName Group name for logical grouping in PBD
    * @return  Result bean indicating success of failure
    */
   public InstrumentationInfoResult addPermanentInstrumentation(String methodPattern, String classPattern,
                                                                 String resourceName, String groupName) {

      // Permanent instrumentation never has a calling class or method, so it always gets a
      // non-conditional directive. It always uses the blame point tracer with status 0.
      InstrumentationInfoResult addedInstrumentation = addInstrumentation( methodPattern, classPattern, null, null ,
                                                        resourceName, DYNAMIC_BLAME_POINT_TRACER, groupName, 0 );

      // Any failure is reported as the fixed code 100, and the detailed cause from the attempt is
      // dropped.
      if ( addedInstrumentation.isError() ) {
         return new InstrumentationInfoResult( 100 );
      }
      else {
         return synchronizePermanentResult( addedInstrumentation );
      }
   }

   /**
    * The main conduit to add instrumentation/blame points
    *
    * @param methodPattern Method matching pattern to be instrumented
    * @param classPattern Class matching pattern for insrumentation
    * @param callingMethod Regex pattern for calling method (for use as a blame point)
    * @param callingClass Regex pattern for calling class (for use as a blame point)
    * @param resourceName Name of resource in agent to be used in PBD
    * @param tracerType Tracer type for instrumentation
    * @param groupName Group name for logical grouping in PBD
    * @param status Status flag for instrumentation
    * @return Result bean indicating success or failure
    */
   private InstrumentationInfoResult addInstrumentation(String methodPattern, String classPattern,
                                                        String callingMethod,
                                                        String callingClass, String resourceName
         , String tracerType, String groupName, int status
   ) {
      // A null calling class gives a null pattern here. The calling lookup then has no class name,
      // and execute treats the request as unconditional.
      String actualClassPattern = getActualClassWithMethod( callingClass, callingMethod );
      DynamicInstrumentationResult result = checkClassNameAndExecute( classPattern, methodPattern, actualClassPattern, callingMethod, tracerType
                                                       , resourceName, groupName, status );
      return getInstrumentationInfoResult( result );
   }


   /**
    * Checks that dynamic instrumentation is available and enabled, that the agent
    * is not busy and that the tracer type is valid. If so, resolves the class and
    * method names and passes them on for instrumentation.
    *
    * @param classPattern Class matching pattern for insrumentation
    * @param methodPattern Method matching pattern to be instrumented
    * @param callingClassPattern Interface regular expression for calling method (for use as a blame point)
    * @param callingMethodPattern Method pattern for calling method (for use as a blame point)
    * @param tracerType Tracer type for instrumentation
    * @param resourceName Name of resource in agent to be used in PBD
    * @param groupName Group name for logical grouping in PBD
    * @param status Status flag for instrumentation
    * @return Result bean indicating success or failure
    */
   private DynamicInstrumentationResult checkClassNameAndExecute(String classPattern, String methodPattern
                                                               , String callingClassPattern,
                                                                 String callingMethodPattern, String tracerType, String resourceName
         , String groupName, int status) {

      // The order of checks decides which error code the caller sees. Unavailability is reported
      // before the enabled property, then busy, then tracer type, then name resolution.
      if (isInstrumentationAvailable())
      {
         if (isEnabled()) {
            // isNotBusy always increments the thread's depth, even when it reports busy or its
            // status lookup throws. That is why it is called inside the try, whose finally always
            // decrements once.
            try {
               boolean isNotBusy = isNotBusy(true);
               if (isNotBusy) {
                  boolean tracerIsOk = checkTracerType(tracerType);
                  if (tracerIsOk) {
                     // Both name lookups below use the same repository of redefined classes, so
                     // the target and the calling names are resolved against one view.
                     IClassRedefinitionDelegate.IRedefinedClassRepository rep = getDynamicInstrumentationTransformer().getClasses();
                     ICodeIntrospectionService.ClassMethodName names = getCodeIntrospectionService().getClassMethodName(rep, classPattern, methodPattern);
                     // A target that cannot be resolved stops the request before the calling names
                     // are looked up.
                     if (names.isError()) {
                        DynamicInstrumentationResult result = new DynamicInstrumentationResult(108);
                        result.setException(names.getException())
                              .setVerboseCause(names.getVerbose());
                        return result;
                     }
                     ICodeIntrospectionService.ClassMethodName callingNames = getCodeIntrospectionService().getClassMethodName(rep, callingClassPattern, callingMethodPattern);
                     if (callingNames.isError()) {
                        DynamicInstrumentationResult result = new DynamicInstrumentationResult(108);
                        result.setException(callingNames.getException())
                              .setVerboseCause(callingNames.getVerbose());
                        return result;
                     }
                     // Only reached when both lookups succeeded. The busy depth is still held
                     // while the service instruments.
                     return execute(names, callingNames, resourceName, tracerType, groupName, status);
                  } else {
                     return new DynamicInstrumentationResult(114)
                           .setVerboseCause(TRACER_TYPE_PARAMETER_IS_NOT_VALID);
                  }
               } else {
                  return new DynamicInstrumentationResult(115)
                        .setVerboseCause(AGENT_IS_BUSY);
               }
            } finally {
               decreaseBusy();
            }
         }
         else {
            // This is the same code as the unavailable case below; only the verbose cause tells
            // the two apart.
            return new DynamicInstrumentationResult( 112 ).setVerboseCause(AGENT_DYNAMIC_INSTRUMENTATION_PROPERTY_NOT_SET);
         }
      }
      else {
         return new DynamicInstrumentationResult(112)
            .setVerboseCause(DYNAMIC_INSTRUMENTATION_NOT_AVAILABLE);
      }
   }


   /**
    * Passes on the information to the Instrumentation Servicer to do the
    * actual instrumentation.
    *
    * @param names Class and Method name information
    * @param callingNames Class and Method name information for the calling method
    * @param resourceName Name of the resource to be used in PBD
    * @param tracerType Type of tracer to use
    * @param groupName Name of the group for logical grouping in PBD
    * @param status Status flag for instrumentation
    *
    * @return Result bean indicating success or failure
    */
   private DynamicInstrumentationResult execute(
         ICodeIntrospectionService.ClassMethodName names
         , ICodeIntrospectionService.ClassMethodName callingNames, String resourceName, String tracerType, String groupName, int status) {
      // A calling class makes this a blame point that only fires for that caller.
      boolean isConditional = callingNames.getClassName()!=null;
      // Interfaces and abstract methods have no body of their own, so they get the inheriting
      // directive.
      boolean isInheriting = (names.isInterface()  || names.isAbstractMethod());
      int tracerDirectiveType = getDirectiveType(isConditional, isInheriting);
      IDynamicInstrumentationService service = getDynamicInstrumentationService();
      if (service == null) {
         return new DynamicInstrumentationResult(112).setVerboseCause(AGENT_INSTRUMENTATION_TRANSFORMER_OR_ITS_SERVICER_ARE_NOT_SET);
      }
      return service.addInstrumentation( names.getClassName()
            , names.getMethodName(), resourceName, tracerType, groupName, status, tracerDirectiveType,
                                                                    callingNames.getClassName(), callingNames.getMethodName());

   }

   /**
    * Returns the transformer class responsible for class retransformation and
    * instrumentation.
    *
    * @return IDynamicInstrumentationTransformer object. Null if not obtained
    */
   private IDynamicInstrumentationTransformer getDynamicInstrumentationTransformer() {
      TransformerAdministrator transformerAdministrator = getAgent().IAgent_getTransformerAdministrator();
      return transformerAdministrator.getDynamicInstrumentationTransformer();

   }



   /**
    * Returns the dynamic instrumentation service which gives the ability to instrument,
    * or remove instrumentation from the agent
    *
    * @return IDynamicInstrumentationService object. Null if not obtained
    * @see IDynamicInstrumentationService
    */
   public IDynamicInstrumentationService getDynamicInstrumentationService() {

      // The transformer and its service may each be absent. In either case an error is logged and
      // null is returned, so callers must handle null.
      IDynamicInstrumentationTransformer dit = getDynamicInstrumentationTransformer();
      if(dit != null) {
         IDynamicInstrumentationService result = dit.getDynamicInstrumentationService();
         if(result != null) {
            return result;
         }
      }
      getLog().error( AGENT_INSTRUMENTATION_TRANSFORMER_OR_ITS_SERVICER_ARE_NOT_SET );
      return null;
   }


   /**
    * Returns the code introspection service of the dynamic instrumentation transformer.
    *
    * @return ICodeIntrospectionService object
    */
   private ICodeIntrospectionService getCodeIntrospectionService() {
      IDynamicInstrumentationTransformer dit = getDynamicInstrumentationTransformer();
      return dit.getCodeIntrospectionService();
   }


   /**
    * Retrieves the actual class for the calling method that matches the callingMethod();
    * @param classPattern Regular expression for class
    * @param methodPattern method regex
    * @return String representing the actual class name for the classpattern
    *         on the methodPattern. Null if classPattern is null
    */
   private String getActualClassWithMethod(String classPattern, String methodPattern)
   {
      // A request with no calling class skips the lookup and stays unconditional.
      if (classPattern == null) return null;
      return getCodeIntrospectionService().findClassWithMethod(classPattern, methodPattern);
   }



   /**
    * Returns the permanent instrumentation result as it will be seen by the outside.
    *
    * @param input Result of instrumentation request from attempt to instrument
    *
    * @return The input result
    */
   private InstrumentationInfoResult synchronizePermanentResult( InstrumentationInfoResult input ) {
      // Returns the same instance it was given; nothing is copied or changed.
      return input;
   }


   /**
    * Gets an integer directive type for the tracer type based on the base type of
    * instrumentation and whether or not it's inherited
    *
    * @param isConditional boolean which states if we should make a blame point
    * @param isInheriting boolean to state if the tracer should be inherited
    *
    * @return a valid int that is accepted by the Instrumentation Servicer
    */
   private int getDirectiveType(boolean isConditional, boolean isInheriting)
   {
      // All four combinations are assigned below, so -1 is never returned. The mapping is:
      // conditional with inheriting gives 5, conditional only gives 4, inheriting only gives 3,
      // and neither gives 0.
      int tracerDirectiveType = -1;
      if (isConditional) {
         if (isInheriting) {
            tracerDirectiveType = 5;
         }
         else
         {
            tracerDirectiveType = 4;
         }
      }
      else {
         if (isInheriting)
         {
            tracerDirectiveType = 3;
         }
         else
         {
            tracerDirectiveType = 0;
         }
      }

      return tracerDirectiveType;
   }



   /**
    * An instrumentation lock to guarantee that only one instrumentation will be
    * enacted at any one time. This is to avoid class redefinition problems.
    *
    * A thread-local counter tracks reentrancy; the status returned by the transformer
    * is not a mandate, but a way to generate a "busy" signal.
    *
    * @param acceptUnknownStatus whether or not we should ignore an unknown status returned
    */
   private boolean isNotBusy(boolean acceptUnknownStatus) {
      // This read happens before the try, so the finally always sees the depth from entry. For
      // example, entering at depth 0 leaves depth 1, whatever is returned.
      Integer currentThreadLocal = (Integer) kBusyReentrancy.get( );
      try {
         // Only the outermost entry on a thread asks the transformer. A nested call on the same
         // thread is always let through, so it cannot block on its own lock.
         if ( currentThreadLocal.intValue() == 0) {
            getLog().debug( kModule, "Entering" );

            int newStatus =  getDynamicInstrumentationTransformer().getDynamicInstrumentationStatusCode( false );

            getLog().debug( kModule, "status is "+ newStatus);
            // A negative status means the transformer cannot tell. The caller's flag decides the
            // answer; checkClassNameAndExecute passes true.
            if (newStatus < 0) {
               // currently unknown, so return what is asked
               return acceptUnknownStatus;
            }
            // Any status with bit 0x100 set counts as busy. All other bits are ignored.
            return (newStatus&0x100) == 0;

         } else {
            getLog().debug( kModule, "Re-entering: not busy");
            return true;
         }
      } finally {
         // The depth grows on every call, including busy and unknown results. Each call must be
         // matched by exactly one decreaseBusy.
         kBusyReentrancy.set( new Integer( currentThreadLocal.intValue()+1) );
      }
   }


   /**
    * Pops one stack of busy reentrancy
    */
   private void decreaseBusy() {
      Integer currentThreadLocal = (Integer) kBusyReentrancy.get( );
      // This must run once per isNotBusy call; otherwise the thread's depth drifts and later calls
      // skip the transformer check.
      kBusyReentrancy.set( new Integer( currentThreadLocal.intValue()-1) );
   }


   /**
    * Returns the input as an InstrumentationInfoResult, copying it
    * if it is not already of that type.
    *
    * @param input Result to convert
    * @return InstrumentationInfoResult, or null if input is null
    */
   private InstrumentationInfoResult getInstrumentationInfoResult( DynamicInstrumentationResult input )
   {
      if ( input != null )
      {
         if ( input instanceof InstrumentationInfoResult )
         {
            // An input that already has the right type is returned as the same instance, not a
            // copy.
            return (InstrumentationInfoResult)input;
         }
         // if it's not the right type, we'll just copy it
         InstrumentationInfoResult result = new InstrumentationInfoResult();
         // A plain result is copied field by field into a new InstrumentationInfoResult, so the
         // caller always gets that type.
         result.importAll(input);
         return result;
      }

      return null;
   }


   /**
    * Returns if dynamic instrumentation is available in this environment
    *
    * @return boolean indicating availability of dynamic instrumentation
    */
   private boolean isInstrumentationAvailable() {
      return fIsInstrumentationAvailable;
   }

   /**
    * Checks the Agent to determine if DynamicInstrumentation is enabled.
    *
    * @return true or false
    */
   private boolean isEnabled( ) {
      IAgent agent = getAgent();
      // The property defaults to false, so dynamic instrumentation stays off unless it is set to
      // true.
      return agent.IAgent_getIndexedProperties().safeGetBooleanProperty( 
                                kRemoteAgentDynamicInstrumentationEnabledKey, false, 
                                agent.IAgent_getModuleFeedback(), 
                                agent.IAgent_getStringLocalizer() );
   }
   
   
   private boolean checkTracerType(String tracerType) {
      // Null is accepted as well as the exact, case-sensitive blame point tracer name. Every other
      // value is rejected with code 114.
      return (tracerType==null ||
            (tracerType!=null && tracerType.equals(DYNAMIC_BLAME_POINT_TRACER)));
   }
   
   
   /**
    * Returns the log object of the agent
    *
    * @return IModuleFeedbackChannel object that contains a log for the agent
    */
   private IModuleFeedbackChannel getLog(  ) {
      return getAgent().IAgent_getModuleFeedback();
   }
   
   
   
}
