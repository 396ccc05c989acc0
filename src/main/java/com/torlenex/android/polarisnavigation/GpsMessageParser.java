/*
 * Parses an XML document of GPS messages into a list of maps, one map per Message element. parse
 * sets up an Android pull parser on the reader and hands it to readMessages, which walks the
 * root's children and passes each Message to readMessage. readMessage collects its title, body and
 * number through readText, and skipElement jumps over any element it does not expect. Each reader
 * leaves the parser on the END_TAG of the element it consumed, so the enclosing loop can go on
 * from there.
 */
package com.torlenex.android.polarisnavigation;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GpsMessageParser {

    /**
     * A null namespace makes require match the element name in any namespace; namespace processing
     * is also switched off in parse.
     */
    private static final String namespace = null;

    private String readBody(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "Message_Body");
        String result;
        result = readText(parser);
        return result;
    }

    private String readNumber(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "Message_Number");
        String result;
        result = readText(parser);
        return result;
    }

    private String readTitle(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "Message_Title");
        String result;
        result = readText(parser);
        return result;
    }

    private List<HashMap<String, String>> readMessages(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<HashMap<String, String>> list = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, namespace, "GPS_Messages");
        // Child elements are consumed whole by readMessage or skipElement, so the first END_TAG
        // this loop sees is the root's own closing tag; whitespace text between children is passed
        // over by the continue.
        while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
                }
            String name = parser.getName();

            if (name.equals("Message")) {
                list.add(readMessage(parser));
            } else {
                skipElement(parser);
            }
        }
        return list;
    }

    /**
     * For <Message_Title>Hi</Message_Title> this returns "Hi" and nextTag moves onto the closing
     * tag; for an empty element next already lands on the END_TAG and "" is returned, so the
     * parser ends on the closing tag either way.
     */
    private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting until the matching end tag: for <a><b/></a>, starting on a gives depth 1,
        // b's start 2, b's end 1, a's end 0.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

	// Returns a List of HashMaps, each item in the list representing the content found for one
	// Message element in the source XML.
    public List<HashMap<String, String>> parse(Reader reader) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(reader);
        // Moves to the first start tag, which readMessages then requires to be GPS_Messages; any
        // other root makes require throw XmlPullParserException.
        parser.nextTag();
        return readMessages(parser);
    }

	private HashMap<String, String> readMessage(XmlPullParser parser) throws XmlPullParserException, IOException {
		String title = "";
		String body = "";
        String number = "";
        parser.require(XmlPullParser.START_TAG, namespace, "Message");

        // A field whose element is missing stays "", and a repeated element overwrites the earlier
        // value, so each map always holds exactly three keys.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Message_Title")) {
                title = readTitle(parser);
            } else if (name.equals("Message_Body")) {
                body = readBody(parser);
            } else if (name.equals("Message_Number")) {
                number = readNumber(parser);
            } else {
                skipElement(parser);
            }
        }  

		
		String entry =  "Message Number : " + number + "\nMessage Title : " + title + "\nMessage Body : " + body;

		HashMap<String, String> item = new HashMap<>();
		
        // The keys are the element names themselves, so callers look values up by the same strings
        // the XML uses.
        item.put("Message_Number", number);
        item.put("Message_Title", title);
        item.put("Message_Body", body);

		return item;
	}
}
