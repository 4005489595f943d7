package com.dorratra.field.spring.repository;

/**
 * The analyzer of the repository protocol package, as this package's CommandAnalyzer.
 */
public class WriteProtocolAnalyzer extends com.dorratra.field.spring.repository.protocol.WriteProtocolAnalyzer implements CommandAnalyzer {
}
