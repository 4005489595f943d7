/*
 * Checks how FormatterUtil splits a message format into elements: a placeholder stays as written,
 * and a bracketed block becomes its text without the brackets. It also checks the logged command
 * line built from those elements. Malformed formats must throw ConsoleMetricReadingException
 * naming the offending token.
 */
package com.dorratra.field.custom.alertaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FormatterUtilTest
{
    private static List<String> elements(String format) throws ConsoleMetricReadingException
    {
        List<String> elements = new ArrayList<String>();
        FormatterUtil.identifyMessageElements(format, elements);
        return elements;
    }

    @Test
    public void splitsPlaceholdersAndBracketedBlocks() throws Exception
    {
        // An empty block [] still yields an element, the empty string.
        assertEquals(Arrays.asList("{3}", "disk full on", "{0}", "x", ""), elements("{3} [disk full on] {0} [x] []"));
        // A placeholder inside an open block becomes an element of its own, ahead of the block.
        assertEquals(Arrays.asList("{1}", "a b"), elements("[a {1} b]"));
        // The logged invocation quotes each element and doubles a trailing backslash.
        assertEquals("run -q \"x y\" \"C:\\tmp\\\\\"",
                FormatterUtil.formatParametersAndMessage("run -q", "{0} [C:\\tmp\\]", new Object[] {"x y"}));
    }

    @Test
    public void namesTheTokenOfAMalformedFormat()
    {
        // Each pair is a malformed format and the exact message expected, so the texts must match
        // the thrown messages character for character.
        String[][] cases = {
            {"{0} word", "word is a text block without caracters and no beginning block"},
            {"[a [b c]", "[b is a text block which starts before an ending of another"},
            {"[a [b] c]", "[b] is a single text element but a start character has been found before"},
            {"{0} b]", "b] is a text block with end characher but no start found"},
            {"[a b", "[a b contains a text block start element but no end element"}};
        for (String[] c : cases)
        {
            try
            {
                elements(c[0]);
                // Reached only if no exception was thrown.
                fail(c[0]);
            }
            catch (ConsoleMetricReadingException e)
            {
                assertEquals(c[1], e.getMessage());
            }
        }
    }
}
