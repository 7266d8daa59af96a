/*
 * Parses Wi-Fi profiles from XML with WifiXmlParser, adds each one to the device through
 * WifiProvisioning, and reads back the WifiManager configurations to check how every security type
 * was mapped. Another test sends a parsed profile through a Parcel and back again. A third checks
 * that XML under a different root element is refused. The profiles come from one shared XML
 * string, and the tests pick entries from it by position.
 */
package com.almevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

/** Jobs 19 and 20: Wi-Fi profiles from XML onto the device, and through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    /**
     * The five entries, in order, are an open hidden network with a priority and an unknown nested
     * element the parser must step over, a WEP network, WPA2 with AES, EAP with PEAP, and WPA with
     * TKIP plus a proxy and static IP settings.
     */
    private static final String PROFILES = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<wifi>\n"
            + "<entry><ssid>Open</ssid><hidden_ssid>TRUE</hidden_ssid><priority>3</priority><unknown><a>1</a></unknown></entry>\n"
            + "<entry><ssid>Wep</ssid><security><authentication>WEP</authentication><password>abcde</password></security></entry>\n"
            + "<entry><ssid>Home</ssid><security><authentication>wpa2</authentication><encryption>AES</encryption>"
            + "<password>secret12</password></security></entry>\n"
            + "<entry><ssid>Corp</ssid><security><authentication>EAP</authentication><eap><method>PEAP</method>"
            + "<identity>jdoe</identity><anonymous_identity>anon</anonymous_identity><password>pw</password></eap></security></entry>\n"
            + "<entry><ssid>Office</ssid><security><authentication>WPA</authentication><encryption>TKIP</encryption>"
            + "<password>officepw</password></security><advanced><proxy><hostname>proxy.example.com</hostname>"
            + "<port>3128</port><bypass>*.example.com</bypass></proxy><ip_settings><ip>10.0.0.5</ip>"
            + "<gateway>10.0.0.1</gateway><subnet_mask>255.255.255.0</subnet_mask><dns1>10.0.0.2</dns1></ip_settings></advanced></entry>\n"
            + "</wifi>\n";

    private static List<WifiProfile> parse(String xml) throws Exception {
        // The string is encoded as UTF-8 to match the encoding named in the XML declaration.
        return new WifiXmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parsedProfilesAreAddedAsConfiguredNetworks() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        List<WifiProfile> profiles = parse(PROFILES);
        assertEquals(5, profiles.size());
        WifiProfile office = profiles.get(4);
        // The fifth entry is Office, the only one with an advanced section, so its nested proxy
        // and IP values are checked straight after parsing.
        assertEquals("proxy.example.com", office.advanced.proxy.hostname);
        assertEquals(3128, office.advanced.proxy.port);
        assertEquals("10.0.0.1", office.advanced.ip.gateway);

        for (WifiProfile profile : profiles) {
            // Every profile is expected to be added successfully, including the open one with no
            // security section.
            assertTrue(WifiProvisioning.addWifiNetwork(profile, context));
        }

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Adding networks is expected to leave Wi-Fi turned on.
        assertTrue(wifi.isWifiEnabled());
        Map<String, WifiConfiguration> networks = new HashMap<>();
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            // Configured SSIDs are stored wrapped in double quotes, which is why the lookups below
            // use keys such as "\"Open\"".
            networks.put(network.SSID, network);
        }
        // Five distinct SSIDs mean no configuration was dropped or overwritten in the map.
        assertEquals(5, networks.size());

        WifiConfiguration open = networks.get("\"Open\"");
        // The uppercase TRUE in hidden_ssid must still be read as true.
        assertTrue(open.hiddenSSID);
        assertEquals(3, open.priority);
        // With no security section, the network is expected to allow only key management NONE.
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        WifiConfiguration wep = networks.get("\"Wep\"");
        // The WEP password is stored as given, without added quotes, in the first key slot.
        assertEquals("abcde", wep.wepKeys[0]);
        assertTrue(wep.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104));

        WifiConfiguration home = networks.get("\"Home\"");
        // The pre-shared key is wrapped in quotes, and the lowercase "wpa2" must still be
        // recognised.
        assertEquals("\"secret12\"", home.preSharedKey);
        assertTrue(home.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // WPA2 with AES is expected to enable only RSN and CCMP and leave WPA and TKIP off.
        assertTrue(home.allowedProtocols.get(WifiConfiguration.Protocol.RSN));
        assertFalse(home.allowedProtocols.get(WifiConfiguration.Protocol.WPA));
        assertTrue(home.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP));
        assertFalse(home.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP));

        WifiConfiguration wpa = networks.get("\"Office\"");
        // Plain WPA with TKIP maps to the WPA protocol and the TKIP pairwise cipher.
        assertTrue(wpa.allowedProtocols.get(WifiConfiguration.Protocol.WPA));
        assertTrue(wpa.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP));

        WifiConfiguration corp = networks.get("\"Corp\"");
        assertTrue(corp.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
        // The EAP method and all three credentials are expected to reach the enterprise config
        // unchanged.
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, corp.enterpriseConfig.getEapMethod());
        assertEquals("jdoe", corp.enterpriseConfig.getIdentity());
        assertEquals("anon", corp.enterpriseConfig.getAnonymousIdentity());
        assertEquals("pw", corp.enterpriseConfig.getPassword());
    }

    @Test(expected = XmlPullParserException.class)
    public void aRootOtherThanWifiIsRefused() throws Exception {
        // Only the root element differs from a valid document, so the exception comes from the
        // root check.
        parse("<networks><entry><ssid>Open</ssid></entry></networks>");
    }

    @Test
    public void profileTravelsInAParcelUnchanged() throws Exception {
        // Index 3 is Corp, which has no advanced section in the XML; the test still sets dns2, so
        // the parser is expected to supply empty advanced and IP objects.
        WifiProfile profile = parse(PROFILES).get(3);
        profile.advanced.ip.dns2 = "10.0.0.3";
        Parcel parcel = Parcel.obtain();
        profile.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first byte written.
        parcel.setDataPosition(0);
        WifiProfile copy = WifiProfile.CREATOR.createFromParcel(parcel);

        Parcel again = Parcel.obtain();
        copy.writeToParcel(again, 0);
        // Writing the copy again gives byte-identical data, which shows that every field written
        // survives the read.
        assertTrue(Arrays.equals(parcel.marshall(), again.marshall()));
        assertEquals("Corp", copy.ssid);
        assertEquals(WifiProfile.WifiAuthentication.EAP, copy.security.authentication);
        assertEquals(WifiProfile.WifiEapMethod.PEAP, copy.security.eap.method);
        assertEquals("anon", copy.security.eap.anonymousIdentity);
        assertEquals("pw", copy.security.eap.password);
        // Corp defines no proxy, so 8080 is the port the profile is expected to carry when none is
        // given.
        assertEquals(8080, copy.advanced.proxy.port);
        assertEquals("10.0.0.3", copy.advanced.ip.dns2);
    }
}
