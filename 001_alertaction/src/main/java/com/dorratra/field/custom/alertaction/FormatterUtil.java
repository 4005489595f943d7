package com.dorratra.field.custom.alertaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Splits a message format into elements. An element is a {n} placeholder or a [bracketed] block of
 * one or more space-separated words.
 */
public class FormatterUtil {
	
	/**
	 * Example: command "run" with format "{3} [disk full]" gives run "<alert name>" "disk full",
	 * which is used for logging.
	 */
	public static String formatParametersAndMessage(String command, String messageFormat, Object[] messageArgs) throws ConsoleMetricReadingException {
		List<String> messagecomponents = new ArrayList<String>();
		identifyMessageElements(messageFormat, messagecomponents);
		
		StringBuffer invocationString = cleanupFormatting(messagecomponents);
		
		// Apostrophes are doubled so that MessageFormat keeps them as text.
		String message = MessageFormat.format(invocationString.toString().replace("'", "''"), messageArgs);
		return command + " " +message.trim();
	}

	/**
	 * Wraps each element in double quotes and adds a trailing space after each; callers trim the
	 * result. A part ending in a backslash gets a second one so it does not escape the closing
	 * quote, e.g. C:\tmp\ becomes "C:\tmp\\".
	 */
	protected static StringBuffer cleanupFormatting(
			List<String> messagecomponents) {
		
		//wrap each part in quotes and join them with spaces
		StringBuffer invocationString = new StringBuffer();
		for (String messagePart : messagecomponents) {
			StringBuffer strBuffer = new StringBuffer();
			
			if(!messagePart.startsWith("\"")) { //parts already starting with a quote are kept as they are
				strBuffer.append("\""); //wrap it in quotes
				
				strBuffer.append(messagePart);
				//ends with backslash? escape it
				if(messagePart.endsWith("\\")) {
					strBuffer.append("\\");
				}
				strBuffer.append("\"");
				messagePart = strBuffer.toString();
			}
			invocationString.append(messagePart);
			invocationString.append(" ");
		}
		return invocationString;
	}

	/**
	 * Splits on single spaces. Every token must be a {n} placeholder or part of a [ ] block, so a
	 * bare word throws. Example: "{3} [disk full on] {0}" yields {3}, "disk full on", {0}.
	 */
	protected static void identifyMessageElements(String command,
			List<String> messagecomponents) throws ConsoleMetricReadingException {
		StringBuffer foundCustomText=null;
		
		StringTokenizer tokenizer = new StringTokenizer(command, " ");
		
		while(tokenizer.hasMoreElements()) {
			String parameterValue = (String)tokenizer.nextElement();
			
			//{n} placeholder
			if(isParameter(parameterValue)) {
				// Placeholders are tested first, so one inside an open block becomes its own
				// element and the block text carries on without it.
				messagecomponents.add(parameterValue);
			}else if (isInMiddleOfPhrase(parameterValue)) {
				if(hasMessageBlockStarted(foundCustomText) ) {
					//simply add as is.
					foundCustomText.append(parameterValue);
					foundCustomText.append(" ");
				} else {
					throw new ConsoleMetricReadingException(parameterValue + " is a text block without caracters and no beginning block");
				}
			}else if(isStandalone(parameterValue)) {
				//e.g. [abc]
				
				//a standalone block must not appear inside an open block
				if (hasMessageBlockStarted(foundCustomText) ) {
					throw new ConsoleMetricReadingException(parameterValue + " is a single text element but a start character has been found before");
				}
				
				// Strips both brackets, so "[]" leaves an empty element.
				parameterValue = parameterValue.substring(1);
				parameterValue = parameterValue.substring(0, parameterValue.length()-1);
				
				messagecomponents.add(parameterValue);
			}else if (isPhraseBeginning(parameterValue)) {
				//blocks must not be nested
				if(hasMessageBlockStarted(foundCustomText) ) {
					throw new ConsoleMetricReadingException(parameterValue + " is a text block which starts before an ending of another");
				}
				
				//grab fragment and remove text block delineator.
				parameterValue = parameterValue.substring(1);
				//starting new block
				foundCustomText = new StringBuffer(parameterValue);
				// The trailing space separates this word from the next, so block words are
				// rejoined with single spaces.
				foundCustomText.append(" ");
			}else if (isPhraseEnding(parameterValue)) {
				if(!hasMessageBlockStarted(foundCustomText) ) {
					//block end found without a start
					throw new ConsoleMetricReadingException(parameterValue + " is a text block with end characher but no start found");
				}
				
				//grab fragment and remove textblock delineator
				parameterValue = parameterValue.substring(0, parameterValue.length()-1);
				//add text to text buffer
				foundCustomText.append(parameterValue);
				
				//time to end.
				messagecomponents.add(foundCustomText.toString());
				// Setting this back to null is what marks the block as closed.
				foundCustomText = null;
			}else {
				throw new ConsoleMetricReadingException(parameterValue + " is an unknown text block");
			}
		}
		
		//make sure we didn't have a rogue [ sneak in
		if(foundCustomText != null) {
			throw new ConsoleMetricReadingException(command + " contains a text block start element but no end element");
		}
	}

	/**
	 * A token like [abc] both opens and closes a block.
	 */
	private static boolean isStandalone(String parameterValue) {
		if(isPhraseBeginning(parameterValue)
				&& isPhraseEnding(parameterValue)) {
			return true;
		}
		return false;
	}

	private static boolean hasMessageBlockStarted(StringBuffer customText) {
		if(customText != null) {
			return true;
		}
		return false;
	}

	private static boolean isInMiddleOfPhrase(String parameterValue) {
		if(isPhraseBeginning(parameterValue) ) {
			return false;
		}
		if(isPhraseEnding(parameterValue) ) {
			return false;
		}
		return true;
	}

	private static boolean isPhraseEnding(String parameterValue) {
		return parameterValue.endsWith("]");
	}

	private static boolean isPhraseBeginning(String parameterValue) {
		return parameterValue.startsWith("[");
	}

	protected static boolean isParameter(String parameterValue) {
		if(parameterValue.startsWith("{") && parameterValue.endsWith("}")) {
			return true;
		}
		return false;
	}
}
