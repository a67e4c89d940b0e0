package u153.uth.uth210;

import java.net.Socket;

// Shared application-wide state for the connected device and its sockets
class jsd {
    /**
     * String fields start as empty strings, not null, so they can be compared or concatenated
     * before any device has been chosen.
     */
    static String wf250mac = "";
    static String mac = "";
    static String appIp = "";
    static String srvIp = "";
    static String tmp = "";
    static int port = 0;
    static int cVer = 0;
    static int state = 0;
    static String name = "";
    static int type = 0;
    static int rid = 0;
    static int rth = 0;
    static int sth = 0;
    static int pwT = 0;
    static int modeType = 0;
    static int useSvr = 0;
    static int RLOUT = 0;
    static int ERRO = 0;
    static int ERRS = 0;
    static int THOV = 0;
    static int timeP = 2;
    static int TL = 0;
    static int TH = 80;
    static int DIF = 2;
    static int DLY = 20;
    static int OHT = 60;
    static int RES = 0;
    static int lk = 0;
    static int i = 0;
    static int rCnt = 0;
    static char ERR = 0;
    static int wifi = 0;
    static int wSet = 0;
    /**
     * The WPA2 key of the module's own access point, from the uth210.apKey setting; by default
     * the key the modules come with.
     */
    static String apKey = System.getProperty("uth210.apKey", "123456789");
    /**
     * All three sockets stay null until assigned, so check for null before use.
     */
    static Socket sck = null;
    static Socket socketR = null;
    static Socket socket = null;

    jsd() {
    }
}
