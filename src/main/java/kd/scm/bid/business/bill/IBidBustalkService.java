package kd.scm.bid.business.bill;

/**
 * 商务谈判服务
 */
public interface IBidBustalkService {
}
