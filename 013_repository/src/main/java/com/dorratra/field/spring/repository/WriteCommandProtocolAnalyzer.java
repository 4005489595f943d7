package com.dorratra.field.spring.repository;

/**
 * The analyzer of the repository protocol package, as this package's CommandAnalyzer.
 */
public class WriteCommandProtocolAnalyzer extends com.dorratra.field.spring.repository.protocol.WriteCommandProtocolAnalyzer implements CommandAnalyzer {
}
