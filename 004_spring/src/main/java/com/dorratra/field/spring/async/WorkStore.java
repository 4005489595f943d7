package com.dorratra.field.spring.async;

/**
 * What WorkHolder keeps for a submitted work object: the correlation id of the transaction that
 * submitted it.
 */
public class WorkStore {

	private final String correlationId;

	public WorkStore(String correlationId) {
		this.correlationId = correlationId;
	}

	public String getCorrelationId() {
		return correlationId;
	}
}
