// Stand-in for the EM's XML translator type: what persists a descriptor (the EM's own business).
package com.dorratra.introscope.xml.translation;

public interface IXMLTranslator
{
}
