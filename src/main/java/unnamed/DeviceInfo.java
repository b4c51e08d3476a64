package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Billing settings read from the JAD. A missing property falls back to its default.
 */
public final class DeviceInfo {

    private static MIDlet midlet;

    public DeviceInfo(MIDlet m) {
        // The field is static. Until an instance has been created, every prop call returns its
        // default.
        midlet = m;
    }

    private static String prop(String key, String def) {
        String v = midlet == null ? null : midlet.getAppProperty(key);
        // The value is trimmed so that padded JAD entries still match exactly, e.g. " 1" for
        // Pay-Channel.
        return v == null ? def : v.trim();
    }

    /** 0 or 1 (Pay-Channel); any other value reads as 0. */
    public static int getChannel() {
        return "1".equals(prop("Pay-Channel", "0")) ? 1 : 0;
    }

    /** Channel 0: {message prefix, SMS number}. The price per message is not used. */
    public static String[] getSmsTarget(int price) {
        return new String[] { prop("Sms-Prefix", "JG"), prop("Sms-Number", "1066000000") };
    }

    /** Channel 1: {whole payload, SMS number}, the payload being "prefix code item". */
    public String[] requestSmsTarget(int item, int code) {
        // With the default prefix, code 5 and item 2 give "JG 5 2".
        return new String[] { prop("Sms-Prefix", "JG") + " " + code + " " + item,
                prop("Sms-Number", "1066000000") };
    }

    public static String getProviderId() {
        return prop("Provider-Id", "0");
    }

    public static String getGameId() {
        return prop("Game-Id", "0");
    }

    public static String getChannelId() {
        return prop("Channel-Id", "0");
    }

    public static String getVersion() {
        return prop("MIDlet-Version", "1.0.0");
    }

    public static String getHandsetModel() {
        // The system property may be absent, so the null is replaced with a fixed text.
        String v = System.getProperty("microedition.platform");
        return v == null ? "unknown" : v;
    }

    public static String getDownloadUrl() {
        return prop("Download-Url", "");
    }
}
