/*
 * Parses event XML with SAX into a list of EventItem objects, one per Event element. Starting an
 * Event creates a fresh item. TransportState and CurrentTrack elements raise flags, so their first
 * attribute and then their text are stored on that item. Ending the Event appends the item to the
 * list. Read getItemList after parsing finishes.
 */
package com.galdador.cloudmediacorelib.upnp.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EventXmlHandler extends DefaultHandler {
	private static final String TRANSPROT_STATE = "TransportState";
	private static final String CURRENT_TRACK = "CurrentTrack";
	private static final String EVENT = "Event";
	private static final String TAG = "EventXmlHandler";
	private static final boolean DEBUG = false;

	private EventItem item;
	private List<EventItem> itemList;

	private boolean isTransportState = false;
	private boolean isEvent = false;
	private boolean isCurrentTrack = false;

	public EventXmlHandler() {

	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		// The list is recreated at each document start, so a reused handler returns only the items
		// from its last parse.
		itemList = new ArrayList<EventItem>();
	}

	private boolean isItemNeeded() {
		boolean isNeeded = isTransportState | isCurrentTrack;

		return isNeeded;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		// Text is stored only while inside a TransportState or CurrentTrack element, and it
		// replaces the attribute value set in startElement.
		if (isItemNeeded()) {
			String data = new String(ch, start, length);

			if (isTransportState) {
				item.setTransportState(data);
			}

			if (isCurrentTrack) {
				item.setCurrentTrack(data);
			}
		}

	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// Names are compared against localName, which SAX fills only when the parser is
		// namespace-aware.
		if (localName.equals(TRANSPROT_STATE)) {
			isTransportState = false;
		} 

		else if (localName.equals(CURRENT_TRACK)) {
			isCurrentTrack = false;
		}

		else if (localName.equals(EVENT)) { 
			isEvent = false;
			// The same item object is added once per Event; startElement makes a new one for the
			// next Event.
			itemList.add(item);
		}
		

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attr) throws SAXException {
		super.startElement(uri, localName, qName, attr);
		
		if (localName.equals(TRANSPROT_STATE)) {
			isTransportState = true;
			item.setTransportState(attr.getValue(0));
		}

		if (localName.equals(CURRENT_TRACK)) {
			isCurrentTrack = true;
			item.setCurrentTrack(attr.getValue(0));
		}
		else if(localName.equals(EVENT)){
			item = null;
			item = new EventItem();
			isEvent = true;
		}

	}

	public List<EventItem> getItemList() {
		return itemList;
	}

}
