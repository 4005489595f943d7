/*
 * Maps a protocol object's runtime class to one of seven shared analyzer instances. Exact class
 * names are tested first, then the name of the direct superclass, and anything unmatched gets the
 * unknown analyzer. The same instance is handed to every caller, so an analyzer must keep no
 * per-call state.
 */
package com.dorratra.field.spring.repository;

public class CommandFactory {

      private static volatile boolean initialized = false;
	private static CommandProtocolAnalyzer commandProtocolAnalyzer;
      private static GetMoreProtocolAnalyzer getMoreProtocolAnalyzer;
      private static KillCursorProtocolAnalyzer killCursorProtocolAnalyzer;
	private static QueryProtocolAnalyzer queryProtocolAnalyzer;
      private static WriteCommandProtocolAnalyzer writeCommandProtocolAnalyzer;
	private static CommandAnalyzer unknownProtocolAnalyzer;
      private static WriteProtocolAnalyzer writeProtocolAnalyzer;

	/**
	 * Only the immediate superclass is compared. A direct subclass of WriteProtocol maps to
	 * writeProtocolAnalyzer, but a subclass of that subclass, like any class not named here,
	 * resolves to the unknown analyzer.
	 */
	public static CommandAnalyzer getCommandAnalyzer(Class protocolClass) {
            if(!initialized) {
                  commandProtocolAnalyzer = new CommandProtocolAnalyzer();
                  getMoreProtocolAnalyzer = new GetMoreProtocolAnalyzer();
                  killCursorProtocolAnalyzer = new KillCursorProtocolAnalyzer();
                  queryProtocolAnalyzer = new QueryProtocolAnalyzer();
                  writeCommandProtocolAnalyzer = new WriteCommandProtocolAnalyzer();
                  unknownProtocolAnalyzer = new UnknownProtocolAnalyzer();
                  writeProtocolAnalyzer = new WriteProtocolAnalyzer();
                  // The volatile flag is written only after all seven fields are assigned, so a
                  // caller that reads true also sees them populated.
                  initialized = true;
            }
		if (protocolClass.getName().equals(
				"com.mongodb.connection.CommandProtocol")) {
			return commandProtocolAnalyzer;
                  } else if (protocolClass.getName().equals(
                                  "com.mongodb.connection.GetMoreProtocol")) {
                        return getMoreProtocolAnalyzer;
                  } else if (protocolClass.getName().equals(
                                  "com.mongodb.connection.KillCursorProtocol")) {
                        return killCursorProtocolAnalyzer;
                  } else if (protocolClass.getName().equals(
				"com.mongodb.connection.QueryProtocol")) {
			return queryProtocolAnalyzer;
		} else if (protocolClass.getSuperclass().getName().equals(
				"com.mongodb.connection.WriteCommandProtocol")) {
			return writeCommandProtocolAnalyzer;
                  } else if (protocolClass.getSuperclass().getName().equals(
                                  "com.mongodb.connection.WriteProtocol")) {
                        return writeProtocolAnalyzer;
		} else {
			return unknownProtocolAnalyzer;
		}

	}

}
