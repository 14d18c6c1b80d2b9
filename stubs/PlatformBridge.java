/**
 * STAND-IN for the SMS billing service of the original game, which this project does not
 * rebuild. It stands for a service that is present on the phone and never pays: isEnabled is
 * true, and the products are the JAD's IAP-Profiles with the prices its IAP-Prices gives them,
 * but requestPurchase sends nothing, no unlock code is valid, and no purchase is ever pending or
 * paid: the pending state stays 0 unless a test sets it. It has no store, record or connection.
 * The game's purchase flow and its checks run unchanged against these answers.
 */
public final class PlatformBridge {
    /** A connection close is under way (never: no connection is opened). */
    static boolean closing;
    /** CloseConnectionTask asked for the connection to be closed. */
    static boolean closeRequested;
    /** The SMS connection; always null. */
    static Object connection;

    /** 0: no purchase pending; 2: a purchase waits for its unlock code. Only a test sets it. */
    static int pendingState;

    static boolean isEnabled() { return true; }
    static int getPendingState() { return pendingState; }
    /** Product index (from 1) in the JAD's IAP-Profiles list; null past its end. */
    static String getProductId(int index) { return listItem("IAP-Profiles", index); }
    /** The product's price as the JAD's IAP-Prices list gives it; "" without one. */
    static String getPrice(int index) {
        String price = listItem("IAP-Prices", index);
        return price == null ? "" : price;
    }
    /** Sends nothing; the state stays unpaid. */
    static void requestPurchase() { }
    /** No unlock code is valid. */
    static boolean isValid(int code) { return false; }

    /** Entry index (from 1) of the comma-separated app property key, trimmed; null past its end. */
    private static String listItem(String key, int index) {
        String list = Codec.instance.getProperty(key) + ",";
        int start = 0;
        for (int i = 1; i < index; i++) {
            start = list.indexOf(',', start) + 1;
            if (start == list.length()) {
                return null;
            }
        }
        String item = list.substring(start, list.indexOf(',', start)).trim();
        return item.length() == 0 ? null : item;
    }

    static boolean hasStore() { return false; }
    static void storeWrite(String s) { }
    static void storeAdd(int value) { }
    static void storeClose() { }
    static int storeCount() { return 0; }
    static String[] getStoreNames() { return new String[0]; }
    static String[] getRecordNames() { return new String[0]; }
    static boolean hasRecord(String name) { return false; }
    static boolean deleteStore(String name) { return false; }
    static boolean isReady(int value) { return false; }
    static int storeSize() { return 0; }
    static String readStore(int index) { return null; }
    static String readStoreAt(int index) { return null; }
}
