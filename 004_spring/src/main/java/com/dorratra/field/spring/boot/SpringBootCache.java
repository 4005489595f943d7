package com.dorratra.field.spring.boot;

/**
 * Holds Spring Boot specific information for frontend servlet traffic
 *
 */
public class SpringBootCache {
	
    /**
     * Null until SpringApplicationCreationTracer sets it. While null, SpringBootFilterTracer takes
     * the name from servlet parameters.
     */
    public static Object springApplication;
    
}
