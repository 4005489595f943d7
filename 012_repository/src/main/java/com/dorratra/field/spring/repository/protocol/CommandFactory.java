/*
 * Chooses the analyzer for a driver protocol class. It checks the class's own fully qualified name
 * first, then the name of its direct superclass, under two package prefixes. All analyzers are
 * stateless instances held in static fields. They are created on the first call and shared by
 * every later caller. A class that matches none of the checks gets the fallback analyzer, so the
 * method never returns null.
 */
package com.dorratra.field.spring.repository.protocol;

import com.dorratra.field.spring.repository.protocol.legacy.LegacyCommandProtocolAnalyzer;
import com.dorratra.field.spring.repository.protocol.legacy.LegacyWriteProtocolAnalyzer;

public class CommandFactory {
	/**
	 * These prefixes are joined with simple class names to build the exact names compared below.
	 * Several protocol kinds are accepted under either prefix.
	 */
	private static final String NEW_PACKAGE_NAME = "com.mongodb.internal.connection.";
	private static final String OLD_PACKAGE_NAME = "com.mongodb.connection.";
	
	/**
	 * Set only after every analyzer field below has been assigned. Because the flag is volatile, a
	 * thread that reads true also sees those assignments.
	 */
	private static volatile boolean initialized;
	private static CommandProtocolAnalyzer commandProtocolAnalyzer;
	private static GetMoreProtocolAnalyzer getMoreProtocolAnalyzer;
	private static KillCursorProtocolAnalyzer killCursorProtocolAnalyzer;
	private static QueryProtocolAnalyzer queryProtocolAnalyzer;
	private static WriteCommandProtocolAnalyzer writeCommandProtocolAnalyzer;
	private static CommandAnalyzer unknownProtocolAnalyzer;
	private static WriteProtocolAnalyzer writeProtocolAnalyzer;
	private static LegacyWriteProtocolAnalyzer legacyWriteProtocolAnalyzer;
	private static LegacyCommandProtocolAnalyzer legacyCommandProtocolAnalyzer;
	
	/**
	 * Takes the runtime class of a protocol object. Branch order matters: the own-name checks run
	 * before the superclass checks, so a class that would match both is routed by its own name.
	 */
	public static CommandAnalyzer getCommandAnalyzer(Class protocolClass) {
		if (!initialized) {
			commandProtocolAnalyzer = new CommandProtocolAnalyzer();
			getMoreProtocolAnalyzer = new GetMoreProtocolAnalyzer();
			killCursorProtocolAnalyzer = new KillCursorProtocolAnalyzer();
			queryProtocolAnalyzer = new QueryProtocolAnalyzer();
			writeCommandProtocolAnalyzer = new WriteCommandProtocolAnalyzer();
			unknownProtocolAnalyzer = new UnknownProtocolAnalyzer();
			writeProtocolAnalyzer = new WriteProtocolAnalyzer();
			legacyWriteProtocolAnalyzer = new LegacyWriteProtocolAnalyzer();
			legacyCommandProtocolAnalyzer = new LegacyCommandProtocolAnalyzer();
			initialized = true;
		}

		String protocolClassName = protocolClass.getName();
		// Only the write branches use the parent's name. For those, the protocol's own class name
		// plays no part.
		String superProtocolClassName = protocolClass.getSuperclass().getName();
		
		// The old-package CommandProtocol and the new-package CommandProtocolImpl go to different
		// analyzers. Either name under the other prefix matches neither check and falls through to
		// the later ones.
		if (protocolClassName.equals(OLD_PACKAGE_NAME+"CommandProtocol")) {
			return commandProtocolAnalyzer;
		} else if (protocolClassName.equals(NEW_PACKAGE_NAME+"CommandProtocolImpl")) {
			return legacyCommandProtocolAnalyzer;
		} else if (isMoreProtocol(protocolClassName)) {
			return getMoreProtocolAnalyzer;
		} else if (isKillCursorProtocol(protocolClassName)) {
			return killCursorProtocolAnalyzer;
		} else if (isQueryProtocol(protocolClassName)) {
			return queryProtocolAnalyzer;
		} else if (superProtocolClassName.equals(OLD_PACKAGE_NAME+"WriteCommandProtocol")) {
			return writeCommandProtocolAnalyzer;
		} else if (superProtocolClassName.equals(OLD_PACKAGE_NAME+"WriteProtocol")) {
			return writeProtocolAnalyzer;
		} else if (superProtocolClassName.equals(NEW_PACKAGE_NAME+"WriteProtocol")) {
			return legacyWriteProtocolAnalyzer;
		} else {
			return unknownProtocolAnalyzer;
		}
	}
	
	/**
	 * Each of the three helpers below accepts the name under either package prefix.
	 */
	private static boolean isQueryProtocol(String protocolClassName) {
		return protocolClassName.equals(NEW_PACKAGE_NAME+"QueryProtocol") || protocolClassName.equals(OLD_PACKAGE_NAME+"QueryProtocol");
	}
	
	private static boolean isKillCursorProtocol(String protocolClassName) {
		return protocolClassName.equals(NEW_PACKAGE_NAME+"KillCursorProtocol") || protocolClassName.equals(OLD_PACKAGE_NAME+"KillCursorProtocol");
	}
	
	private static boolean isMoreProtocol(String protocolClassName) {
		return protocolClassName.equals(NEW_PACKAGE_NAME+"GetMoreProtocol") || protocolClassName.equals(OLD_PACKAGE_NAME+"GetMoreProtocol");
	}	
}
