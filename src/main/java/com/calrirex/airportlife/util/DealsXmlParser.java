/*
 * Reads the downloaded deals.xml from app-private storage, parses it into a DOM and turns each
 * deal element into a Deal. Only deals whose date range covers the current moment are returned.
 * readFile, getDomElement and getValue are called in that order by getDealsFromFile. A missing or
 * unparsable file gives an empty list.
 */
package com.calrirex.airportlife.util;

import android.content.Context;
import android.util.Log;

import com.calrirex.airportlife.data.Deal;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DealsXmlParser {
	
	static final String KEY_DEAL = "deal";
	static final String KEY_ID = "deal_id";
	static final String KEY_CATEGORY = "deal_category";
	static final String KEY_START = "deal_start";
	static final String KEY_END = "deal_end";
	static final String KEY_TITLE = "deal_title";
	static final String KEY_IMAGE_URL = "deal_image_url";
	static final String KEY_DETAIL = "deal_detail";
	static final String KEY_TARGET = "deal_target";
	
	/**
	 * If the file is missing, readFile returns an empty string, parsing it fails, doc is null and
	 * the list comes back empty.
	 */
	public static List<Deal> getDealsFromFile(Context ctx) {
    	List<Deal> deals = new ArrayList<Deal>();
    	String xml = readFile(ctx);
    	Document doc = getDomElement(xml);
    	NodeList nl;
    	
    	if (doc != null) {
    		nl = doc.getElementsByTagName(KEY_DEAL);
            for (int i = 0; i < nl.getLength(); i++) {
            	Deal curDeal = new Deal();
            	
                Element e = (Element) nl.item(i);
                // A missing or non-numeric deal_id gives an empty or bad string here, and
                // Long.valueOf throws NumberFormatException, which this method does not catch.
                curDeal.setId(Long.valueOf(getValue(e, KEY_ID)));
                curDeal.setCategory(getValue(e, KEY_CATEGORY));
                curDeal.setStartDate(getValue(e, KEY_START));
                curDeal.setEndDate(getValue(e, KEY_END));
                curDeal.setTitle(getValue(e, KEY_TITLE));
                curDeal.setImgUrl(getValue(e, KEY_IMAGE_URL));
                curDeal.setDetail(getValue(e, KEY_DETAIL));
                curDeal.setTargetUrl(getValue(e, KEY_TARGET));
                
                // Dates are stored as month/day/year
                String[] starts = curDeal.getStartDate().split("/");
                // After the split, index 0 is the month, 1 is the day and 2 is the year. A value
                // without two slashes causes an ArrayIndexOutOfBoundsException below.
                String[] ends = curDeal.getEndDate().split("/");
                
                Calendar startCal = Calendar.getInstance();
                startCal.set(Calendar.AM_PM, Calendar.AM);
                startCal.set(Calendar.HOUR_OF_DAY, 0);
                startCal.set(Calendar.MINUTE, 0);
                startCal.set(Calendar.YEAR, Integer.valueOf(starts[2]));
                // Calendar months start at zero, so a stored month of 3 becomes 2.
                startCal.set(Calendar.MONTH, Integer.valueOf(starts[0])-1);
                startCal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(starts[1]));
                
                Calendar endCal = Calendar.getInstance();
                endCal.set(Calendar.AM_PM, Calendar.AM);
                // The end is set to the last second of its day, so a deal is still shown
                // throughout its final day.
                endCal.set(Calendar.HOUR_OF_DAY, 23);
                endCal.set(Calendar.MINUTE, 59);
                endCal.set(Calendar.SECOND, 59);
                endCal.set(Calendar.YEAR, Integer.valueOf(ends[2]));
                endCal.set(Calendar.MONTH, Integer.valueOf(ends[0])-1);
                endCal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(ends[1]));
                
                // Both ends are inclusive. The deal is kept when the current time falls between
                // the start-of-day and end-of-day instants.
                if ((startCal.getTimeInMillis() <= System.currentTimeMillis()) && (endCal.getTimeInMillis() >= System.currentTimeMillis())) {
                	deals.add(curDeal);
                }
            }
    	}
    	
    	return deals;
	}
	
	/**
	 * Joins the lines with a newline after each. On any read error it returns whatever had been
	 * read so far, or an empty string.
	 */
	private static String readFile(Context ctx) {
		String xml = "";
		try {
			FileInputStream fis = ctx.openFileInput("deals.xml");
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String line = "";
			while ((line = reader.readLine()) != null) {
				xml = xml + line;
				xml = xml + "\n";
			}
			reader.close();
			Log.i("AirportLifeDownloader", xml);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return xml;
	}
	
	private static String getValue(Element item, String str) {
		NodeList n = item.getElementsByTagName(str);
		// Only the first matching descendant is used. If there is none, item(0) is null and the
		// value is empty.
		return getElementValue(n.item(0));
	}

	/**
	 * Joins only direct TEXT_NODE children. Nested elements, CDATA sections and unexpanded entity
	 * references add nothing, and a missing or empty node gives an empty string.
	 */
	private static String getElementValue(Node elem) {
		Node child;
		String text = "";
		if (elem != null) {
			if (elem.hasChildNodes()) {
				StringBuilder value = new StringBuilder();
				for (child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.TEXT_NODE) {
						value.append(child.getNodeValue());
					}
				}
				text = value.toString();
			}
		}
		return text;
	}

	/**
	 * Returns null when the parser cannot be built or the input is not well-formed XML, and the
	 * caller treats null as no deals.
	 */
	private static Document getDomElement(String xml) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not expand entities declared in the downloaded document
		dbf.setExpandEntityReferences(false);
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			// External entities and DTDs read as empty, so nothing outside the document is fetched
			db.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);

		} catch (ParserConfigurationException e) {
			Log.e("Error: ", e.getMessage());
		} catch (SAXException e) {
			Log.e("Error: ", e.getMessage());
		} catch (IOException e) {
			Log.e("Error: ", e.getMessage());
		}
		// return DOM
		return doc;
	}
}
