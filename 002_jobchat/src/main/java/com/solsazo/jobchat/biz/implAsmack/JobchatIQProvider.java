/*
 * Builds a JobchatIQ from an incoming query element, keeping the first text node as its JSON.
 */
package com.solsazo.jobchat.biz.implAsmack;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class JobchatIQProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		JobchatIQ iq = new JobchatIQ();
		boolean done = false;

		while (!done) {
			int eventType = parser.next();
			// Parsing stops at the first text event. If the query closes with no text, json stays
			// null.
			if (eventType == XmlPullParser.TEXT) {
				String json = parser.getText();
				iq.setJson(json);
				done = true;
			} else if (eventType == XmlPullParser.END_TAG
					&& JobchatIQ.ELEMENT_NAME.equals(parser.getName())) {
				done = true;
			}
		}
		return iq;
	}
}
