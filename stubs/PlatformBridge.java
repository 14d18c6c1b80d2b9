/**
 * STAND-IN for the SMS billing service of the original game, which this project does not
 * rebuild. It has only the members the game calls and answers "unpaid" and "closed" every time:
 * no store, no record, no connection, no purchase, no valid code. The game's purchase flow and
 * its checks run unchanged against these answers.
 */
public final class PlatformBridge {
    /** A connection close is under way (never: no connection is opened). */
    static boolean closing;
    /** CloseConnectionTask asked for the connection to be closed. */
    static boolean closeRequested;
    /** The SMS connection; always null. */
    static Object connection;

    static boolean isEnabled() { return false; }
    /** 0: no purchase pending or paid. */
    static int getPendingState() { return 0; }
    /** No product: null. */
    static String getProductId(int index) { return null; }
    static String getPrice(int index) { return ""; }
    /** Sends nothing; the state stays unpaid. */
    static void requestPurchase() { }
    /** No unlock code is valid. */
    static boolean isValid(int code) { return false; }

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
