/*
 * Host glue for running under Robolectric on the JDK: svg-android reads element names as SAX local
 * names, which the JDK's default SAXParserFactory leaves empty (it is not namespace-aware, as
 * Android's is). Selected with -Djavax.xml.parsers.SAXParserFactory=<this class>.
 */
package com.quatedor.weatherforecats.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
	private final SAXParserFactory _jdk = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSAXParserFactory() {
		_jdk.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return _jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		_jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return _jdk.getFeature(name);
	}
}
