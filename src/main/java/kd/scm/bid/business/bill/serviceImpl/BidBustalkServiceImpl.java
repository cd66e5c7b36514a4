/*
 * Implements IBidBustalkService, whose interface declares no methods.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.scm.bid.business.bill.IBidBustalkService;

public class BidBustalkServiceImpl implements IBidBustalkService {
}
