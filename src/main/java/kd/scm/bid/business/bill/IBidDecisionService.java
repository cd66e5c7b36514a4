package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 定标单服务
 */
public interface IBidDecisionService {

    /** The project's current decision bill (not superseded), or null when it has none. */
    DynamicObject getBidDecisionByProjectId(Long projectId, String selectFields);
}
