package app.knox;

/**
 * Process-wide Knox switches. USB secure charging keeps an exception list (API 23 and up) instead
 * of toggling USB host storage when useUsbExceptionList is set, and keeps HID devices usable beside
 * audio when allowHidDevices is set. policyAccessible turns false once RestrictionPolicy refuses.
 */
public class KnoxUtil {
    static boolean usbExceptionList = false;
    static boolean hidDevices = false;
    static boolean policyAccessible = true;

    public static boolean useUsbExceptionList() { return usbExceptionList; }

    public static boolean allowHidDevices() { return hidDevices; }

    public static void setPolicyAccessible(boolean accessible) { policyAccessible = accessible; }
}
