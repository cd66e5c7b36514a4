package kd.scm.ten.business.bill;

/**
 * The supplier's tenders ("<appId>_mytender").
 */
public interface IMyTenderService {

    /** Moves the supplier's tenders whose tender deadline has passed out of "pre-tendered". */
    void refreshMyTenderBiddingStatus(Object supplierPk, String appId);
}
