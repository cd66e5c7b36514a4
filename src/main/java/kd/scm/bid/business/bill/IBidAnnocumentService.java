package kd.scm.bid.business.bill;

import java.util.List;
import java.util.Map;

/**
 * 招标公告服务
 */
public interface IBidAnnocumentService {

    /**
     * The announcement for its preview: annotype, pkvalue, annotitle, content, publishdate,
     * signendtime ("yyyy-MM-dd HH:mm:ss") and readtimes; countView adds this view to readtimes.
     */
    Map<String, Object> getAnnouncementMapById(Long announcementId, String annoType, Boolean countView);

    /** The same for the project's latest announcement; an empty map when it has none. */
    Map<String, Object> getAnnouncementPKIdMap(Object bidProjectId, String annoType, Boolean countView);

    /** The files of the bill's attachment panel (url, name, entityNum ...). */
    List<Map<String, Object>> getBillAttach(Object formId, Object pkId);
}
