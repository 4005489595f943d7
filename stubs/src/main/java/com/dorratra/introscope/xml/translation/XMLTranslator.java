// Stand-in for the EM's XML translator, which the factories only pass on.
package com.dorratra.introscope.xml.translation;

public class XMLTranslator
{
}
