/*
 * Describes one Wi-Fi network as nested plain elements for security, EAP, proxy and IP settings,
 * and moves it through Android's Parcel mechanism. The text-taking constructors map loose strings
 * such as "wpa2" to the nested enums and fall back to a default on unknown text. The enum-taking
 * constructors are used when rebuilding from a Parcel. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order, because a Parcel carries values without names.
 */
package com.almevel.common;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiProfile  implements Parcelable {

    public String ssid;
    public boolean hiddenSsid;
    public int priority;
    public SecurityElement security;
    public AdvancedElement advanced;


    public WifiProfile(String _ssid,boolean _hiddenSsid,int _priority,SecurityElement _security,AdvancedElement _advanced)
    {
        ssid = _ssid;
        hiddenSsid= _hiddenSsid;
        priority =_priority;
        security = _security;
        advanced = _advanced;
    }


    /**
     * Holds the authentication, encryption, password and EAP settings of a profile; its
     * constructors cover enum input, text input and an open-network default.
     */
    public static class SecurityElement
    {

        public WifiAuthentication authentication;
        public WifiEncryption encryption;
        public String password;
        public EapElement eap;

        public SecurityElement(WifiAuthentication _authentication,WifiEncryption _encryption,String _password,EapElement _eap)
        {
            authentication = _authentication;
            encryption = _encryption;
            password = _password;
            eap = _eap;
        }

        /**
         * Matching ignores case. Unknown authentication becomes NONE and unknown encryption
         * becomes AES, so "tkip+aes" gives TKIP_AES while "" gives AES. A null authentication or
         * encryption string throws NullPointerException, because equalsIgnoreCase is called on it.
         */
        public SecurityElement(String _authentication,String _encryption,String _password,EapElement _eap)
        {

            //  Definition of WifiAuthentication
            if (_authentication.equalsIgnoreCase("WEP"))
                authentication = WifiAuthentication.WEP;
            else if (_authentication.equalsIgnoreCase("WPA"))
                authentication = WifiAuthentication.WPA;
            else if (_authentication.equalsIgnoreCase("WPA2"))
                authentication = WifiAuthentication.WPA2;
            else if (_authentication.equalsIgnoreCase("EAP"))
                authentication = WifiAuthentication.EAP;
            else
                authentication = WifiAuthentication.NONE;

            //  Definition of WifiEncryption
            if (_encryption.equalsIgnoreCase("TKIP"))
                encryption = WifiEncryption.TKIP;
            else if (_encryption.equalsIgnoreCase("AES"))
                encryption = WifiEncryption.AES;
            else if (_encryption.equalsIgnoreCase("TKIP+AES"))
                encryption = WifiEncryption.TKIP_AES;
            else
                encryption = WifiEncryption.AES;

            password = _password;
            eap = _eap;
        }

        /**
         * Leaves eap null, and writeToParcel reads security.eap, so a profile holding this element
         * needs eap set before it is parceled.
         */
        public SecurityElement()
        {
            this.authentication = WifiAuthentication.NONE;
            this.encryption = WifiEncryption.AES;
            this.password = "";
        }

    }


    public static class EapElement
    {

        public WifiEapMethod method ;
        public String phase2authentication;
        public String caCertificate;
        public String userCertificate;
        public String identity;
        public String anonymousIdentity;
        public String provisioning;
        public String password;

        /**
         * Every string starts empty rather than null, so writeToParcel writes empty strings for an
         * unused EAP block.
         */
        public EapElement()
        {
            this.method = WifiEapMethod.NONE;
            this.phase2authentication ="";
            this.caCertificate ="";
            this.userCertificate ="";
            this.identity ="";
            this.anonymousIdentity ="";
            this.provisioning ="";
            this.password ="";
        }


        /**
         * Matching ignores case, so "peap" gives PEAP; unknown text maps to NONE, and a null
         * method string throws NullPointerException.
         */
        public EapElement(String _method, String _phase2authentication,String _caCertificate, String _userCertificate,String _identity, String _anonymousIdentity,String _provisioning, String _password)
        {

            //  Definition of WifiEapMethod
            if (_method.equalsIgnoreCase("AKA"))
                method = WifiEapMethod.AKA;
            else if (_method.equalsIgnoreCase("FAST"))
                method = WifiEapMethod.FAST;
            else if (_method.equalsIgnoreCase("LEAP"))
                method = WifiEapMethod.LEAP;
            else if (_method.equalsIgnoreCase("PEAP"))
                method = WifiEapMethod.PEAP;
            else if (_method.equalsIgnoreCase("PWD"))
                method = WifiEapMethod.PWD;
            else if (_method.equalsIgnoreCase("SIM"))
                method = WifiEapMethod.SIM;
            else if (_method.equalsIgnoreCase("TLS"))
                method = WifiEapMethod.TLS;
            else if (_method.equalsIgnoreCase("TTLS"))
                method = WifiEapMethod.TTLS;
            else
                method = WifiEapMethod.NONE;

            phase2authentication = _phase2authentication;
            caCertificate = _caCertificate;
            userCertificate = _userCertificate;

            identity = _identity ;
            anonymousIdentity = _anonymousIdentity;

            provisioning = _provisioning;
            password = _password;
        }

        /**
         * Takes the enum directly; the Parcel constructor uses this form after
         * WifiEapMethod.valueOf.
         */
        public EapElement(WifiEapMethod _method, String _phase2authentication,String _caCertificate, String _userCertificate,String _identity, String _anonymousIdentity,String _provisioning, String _password)
        {
            method = _method;
            phase2authentication =  _phase2authentication;
            caCertificate = _caCertificate;
            userCertificate = _userCertificate;

            identity = _identity ;
            anonymousIdentity = _anonymousIdentity;

            provisioning = _provisioning;
            password = _password;
        }
    }


    public static class ProxyElement
    {
        public String  hostname;
        public int  port;
        public String  bypass;

        public ProxyElement(String _hostname, int _port,String _bypass)
        {
            this.hostname = _hostname;
            this.port  = _port;
            this.bypass = _bypass;
        }

        /**
         * Defaults are an empty host and bypass with port 8080.
         */
        public ProxyElement()
        {
            this.hostname = "";
            this.port  = 8080;
            this.bypass = "";
        }
    }


    public static class IpSettingsElement
    {
        public String ip;
        public String gateway;
        public String subnetMask;
        public String dns1;
        public String dns2;

        public IpSettingsElement(String _ip,String _gateway, String _subnetMask, String _dns1,String _dns2)
        {
            this.ip = _ip;
            this.gateway = _gateway;
            this.subnetMask = _subnetMask;
            this.dns1 = _dns1;
            this.dns2 = _dns2;
        }

        public IpSettingsElement()
        {
            this.ip = "";
            this.gateway = "";
            this.subnetMask = "";
            this.dns1 = "";
            this.dns2 = "";
        }
    }

    public static class AdvancedElement
    {
        public ProxyElement proxy;
        public IpSettingsElement ip;

        public AdvancedElement(ProxyElement _proxy,IpSettingsElement _ip)
        {
            this.proxy = _proxy;
            this.ip  = _ip;
        }



    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back one to one. Adding,
     * removing or reordering a write without the matching read shifts every later value. Enums are
     * written as name() strings. security, security.eap, advanced.proxy and advanced.ip must be
     * non-null, or a NullPointerException is thrown.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Attention : in ordre insertion is important

        // WifiProfile ELEMENTS
        dest.writeString(ssid);
        // The boolean is written as one byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte((byte) (hiddenSsid ? 1:0));
        dest.writeInt(priority);

        // Security  ELEMENT
        dest.writeString(security.authentication.name());
        dest.writeString(security.encryption.name());
        dest.writeString(security.password);

        // EAP ELEMENT
        dest.writeString(security.eap.method.name());
        dest.writeString(security.eap.phase2authentication);
        dest.writeString(security.eap.caCertificate);
        dest.writeString(security.eap.userCertificate);
        dest.writeString(security.eap.identity);
        dest.writeString(security.eap.anonymousIdentity);
        dest.writeString(security.eap.provisioning);
        dest.writeString(security.eap.password);

        // Proxy
        dest.writeString(advanced.proxy.hostname);
        dest.writeInt(advanced.proxy.port);
        dest.writeString(advanced.proxy.bypass);

        // Ip Settings
        dest.writeString(advanced.ip.ip);
        dest.writeString(advanced.ip.gateway);
        dest.writeString(advanced.ip.subnetMask);
        dest.writeString(advanced.ip.dns1);
        dest.writeString(advanced.ip.dns2);

    }


    /**
     * Java evaluates arguments left to right, so the nested constructor calls read the Parcel in
     * the order writeToParcel wrote it. valueOf throws IllegalArgumentException when a name
     * matches no constant, so enum constants must keep the names that were written.
     */
    public WifiProfile(Parcel in ){

        ssid = in.readString();
        hiddenSsid = (in.readByte() != 0);
        priority = in.readInt();

        // Security  ELEMENT
        security = new SecurityElement(
                WifiAuthentication.valueOf(in.readString()),
                WifiEncryption.valueOf(in.readString()),
                in.readString(),  // password
                new EapElement(
                        WifiEapMethod.valueOf(in.readString()),
                        in.readString(),
                        in.readString(),
                        in.readString(),
                        in.readString(),
                        in.readString(),
                        in.readString(),
                        in.readString()
                )
        );

        // Advanced ELEMENT
        advanced = new AdvancedElement(
                new ProxyElement(
                        in.readString(),
                        in.readInt(),
                        in.readString()),
                new IpSettingsElement(
                        in.readString(),
                        in.readString(),
                        in.readString(),
                        in.readString(),
                        in.readString()
                )
        );

    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild WifiProfile objects and
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<WifiProfile> CREATOR = new Parcelable.Creator<WifiProfile>() {
        @Override
        public WifiProfile createFromParcel(Parcel source) {
            return new WifiProfile(source);
        }

        @Override
        public WifiProfile[] newArray(int size) {
            return new WifiProfile[size];
        }
    };



    /**
     * Parcels carry these constant names, and SecurityElement's text constructor maps input
     * strings onto them.
     */
    public enum WifiAuthentication {
        NONE, WEP, WPA ,WPA2, EAP
    }

    /**
     * TKIP_AES is the parsed form of "TKIP+AES", and AES is also the fallback for unknown text.
     */
    public enum WifiEncryption {
        TKIP, AES,  TKIP_AES
    }

    /**
     * NONE is both the default of an empty EapElement and the fallback for unrecognized method
     * text.
     */
    public enum WifiEapMethod {
        NONE, PEAP, TLS, TTLS, PWD, SIM, AKA, FAST, LEAP
    }
}
