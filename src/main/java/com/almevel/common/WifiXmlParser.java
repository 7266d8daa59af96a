/*
 * Reads a Wi-Fi provisioning XML stream into a list of WifiProfile objects with Android's pull
 * parser. parse requires a root wifi element, and readWifiNetwork builds one profile for each
 * entry child. Each nested reader (entry, security, eap, advanced, proxy, ip_settings) consumes
 * its own start tag through its matching end tag. Absent children keep their defaults, and unknown
 * children go to skip. readText and skip both return with the parser on the element's END_TAG,
 * which the "next() != END_TAG" loop in every reader relies on to stop at its own closing tag
 * rather than a child's.
 */
package com.almevel.common;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.almevel.common.WifiProfile.AdvancedElement;
import com.almevel.common.WifiProfile.EapElement;
import com.almevel.common.WifiProfile.IpSettingsElement;
import com.almevel.common.WifiProfile.ProxyElement;
import com.almevel.common.WifiProfile.SecurityElement;

public class WifiXmlParser {

	// We don't use namespaces
	private static final String ns = null;

	/**
	 * The stream is closed in finally, so it is released on success and on any parse or
	 * number-format exception.
	 */
	public List<WifiProfile> parse(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it from the XML declaration or byte order.
			parser.setInput(in, null);
			// nextTag skips the prolog and whitespace to the root start tag; readWifiNetwork then
			// throws unless that tag is wifi.
			parser.nextTag();
			return readWifiNetwork(parser);
		} finally {
			in.close();
		}
	}

	private List<WifiProfile> readWifiNetwork(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<WifiProfile> entries = new ArrayList<WifiProfile>();
		parser.require(XmlPullParser.START_TAG, ns, "wifi");
		// Text and whitespace between children are ignored; the loop ends at the END_TAG of wifi
		// because every child is consumed in full.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if (name.equals("entry")) {
				entries.add(readEntry(parser));
			} else {
				skip(parser);
			}
		}
		return entries;
	}

	private WifiProfile readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "entry");
		// These defaults survive when a tag is missing, so an entry without ssid yields an empty
		// SSID and priority 0.
		String ssid = "";
		boolean hiddenSsid = false;
		int priority = 0;
		SecurityElement security = new SecurityElement();
		AdvancedElement advanced = new AdvancedElement(new ProxyElement(), new IpSettingsElement());

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("ssid")) {
				ssid = readText(parser, name);
			} else if (name.equals("hidden_ssid")) {
				// Only "true", in any case, gives true; "yes" or "1" give false.
				hiddenSsid = readText(parser, name).equalsIgnoreCase("true");
			} else if (name.equals("priority")) {
				// Integer.parseInt throws an unchecked NumberFormatException for non-numeric text,
				// including an empty <priority/> read as "", and that aborts the whole parse.
				priority = Integer.parseInt(readText(parser, name));
			} else if (name.equals("security")) {
				security = readSecurityElement(parser);
			} else if (name.equals("advanced")) {
				advanced  = readAdvancedElement(parser);
			} else {
				skip(parser);
			}
		}
		return new WifiProfile(ssid, hiddenSsid, priority, security, advanced);
	}

	// Processes security elements in the feed.
	private SecurityElement readSecurityElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "security");
		String authentication = "";
		String encryption = "";
		String password = "";
		EapElement eap = new EapElement();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("authentication")) {
				authentication = readText(parser, name);
			} else if (name.equals("encryption")) {
				encryption = readText(parser, name);
			} else if (name.equals("password")) {
				password = readText(parser, name);
			} else if (name.equals("eap")) {
				eap = readEapElement(parser);
			} else {
				skip(parser);
			}
		}
		return new SecurityElement(authentication, encryption, password, eap);
	}

	// Processes advanced elements in the feed.
	private AdvancedElement readAdvancedElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "advanced");
		ProxyElement proxy = new ProxyElement();
		IpSettingsElement ipSettings = new IpSettingsElement();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("proxy")) {
				proxy = readProxyElement(parser);
			} else if (name.equals("ip_settings")) {
				ipSettings = readIpSettingsElement(parser);
			} else {
				skip(parser);
			}
		}
		return new AdvancedElement(proxy, ipSettings);
	}

	// Processes ip_settings elements in the feed.
	private IpSettingsElement readIpSettingsElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "ip_settings");
		String ip = "";
		String gateway = "";
		String subnetMask = "";
		String dns1 = "";
		String dns2 = "";

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("ip")) {
				ip = readText(parser, name);
			} else if (name.equals("gateway")) {
				gateway = readText(parser, name);
			} else if (name.equals("subnet_mask")) {
				subnetMask = readText(parser, name);
			} else if (name.equals("dns1")) {
				dns1 = readText(parser, name);
			} else if (name.equals("dns2")) {
				dns2 = readText(parser, name);
			} else {
				skip(parser);
			}
		}
		return new IpSettingsElement(ip, gateway, subnetMask, dns1, dns2);
	}

	// Processes proxy elements in the feed.
	private ProxyElement readProxyElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "proxy");
		String hostname = "";
		// 8080 is used when no port tag is present.
		int port = 8080;
		String bypass = "";

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("hostname")) {
				hostname = readText(parser, name);
			} else if (name.equals("port")) {
				// As with priority, a non-numeric port propagates NumberFormatException out of
				// parse.
				port = Integer.parseInt(readText(parser, name));
			} else if (name.equals("bypass")) {
				bypass = readText(parser, name);
			} else {
				skip(parser);
			}
		}
		return new ProxyElement(hostname, port, bypass);
	}

	// Processes eap elements in the feed.
	private EapElement readEapElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "eap");
		String method = "";
		String phase2authentication = "";
		String caCertificate = "";
		String userCertificate = "";
		String identity = "";
		String anonymousIdentity = "";
		String provisioning = "";
		String password = "";

		// All EAP fields are kept as raw strings; the same password tag name here belongs to the
		// eap element, not the security element.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("method")) {
				method = readText(parser, name);
			} else if (name.equals("phase2authentication")) {
				phase2authentication = readText(parser, name);
			} else if (name.equals("ca_certificate")) {
				caCertificate = readText(parser, name);
			} else if (name.equals("user_cert")) {
				userCertificate = readText(parser, name);
			} else if (name.equals("identity")) {
				identity = readText(parser, name);
			} else if (name.equals("anonymous_identity")) {
				anonymousIdentity = readText(parser, name);
			} else if (name.equals("provisioning")) {
				provisioning = readText(parser, name);
			} else if (name.equals("password")) {
				password = readText(parser, name);
			} else {
				skip(parser);
			}
		}
		return new EapElement(method, phase2authentication, caCertificate, userCertificate, identity, anonymousIdentity, provisioning, password);
	}

	// Extracts the text value of the given tag.
	private String readText(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
		// For <ssid>Home</ssid> this returns "Home". For an empty <ssid/>, next() returns END_TAG
		// directly and the result stays "".
		parser.require(XmlPullParser.START_TAG, ns, name);
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			// Moves from the text to the END_TAG; if a child element follows instead, the require
			// below throws.
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, ns, name);
		return result;
	}

	// Skips the current tag and everything nested in it.
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Skipping must begin on a START_TAG, otherwise depth counting would end on the wrong tag.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// For <x><y/></x>: start at x with depth 1, y start makes 2, y end makes 1, x end makes 0,
		// leaving the parser on x's END_TAG.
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
}
