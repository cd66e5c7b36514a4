package kd.scm.bid.common.util.bidabordrepair;

/**
 * Bills hidden after an abortive tender carry "NOT_SHOW" in their main status field.
 */
public class BidAbortiveUtil {

    /** The main status field of a bill form: "tenderstatus" for the app's my-tender, else "billstatus". */
    public static String getBillStatusName(String billFormId, String appPrefix) {
        // With prefix "bid", "bid_mytender" gives "tenderstatus", while "rebm_mytender" gives
        // "billstatus".
        return (appPrefix + "_mytender").equals(billFormId) ? "tenderstatus" : "billstatus";
    }
}
