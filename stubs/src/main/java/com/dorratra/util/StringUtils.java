// Stand-in for the agent's string helpers.
package com.dorratra.util;

public class StringUtils
{
    public static String replaceIllegalChars(String value, char[] illegalChars, char replacement)
    {
        String result = value;
        for (char illegal : illegalChars)
        {
            result = result.replace(illegal, replacement);
        }
        return result;
    }

    public static String removeTrailingSpaces(String value)
    {
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == ' ')
        {
            end--;
        }
        return value.substring(0, end);
    }

    public static String replace(String source, String what, String with)
    {
        return source.replace(what, with);
    }
}
