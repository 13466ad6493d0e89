/*
 * Output holder: the parser field stays null until processXmlInLocal succeeds.
 */
package kr.co.welrirex.playercore.network;

import org.xmlpull.v1.XmlPullParser;

/**
 * Carries the parser that NetworkExceptionProcessor.processXmlInLocal opens on a saved XML file;
 * the caller walks its events.
 */
public class LoadXmlData {
	public XmlPullParser parser;
}
