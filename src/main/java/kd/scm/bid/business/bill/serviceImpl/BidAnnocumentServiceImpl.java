/*
 * Reads "bid_announcement" bills into the preview maps that the interface describes, and can count
 * a view first. getAnnouncementPKIdMap finds the project's newest announcement and passes its pk
 * to getAnnouncementMapById, so both methods return the same map layout and raise the same read
 * counter. getBillAttach reads the bill's "attachmentpanel" panel.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;

public class BidAnnocumentServiceImpl implements IBidAnnocumentService {

    private static final String ANNOUNCEMENT = "bid_announcement";

    @Override
    public Map<String, Object> getAnnouncementMapById(Long announcementId, String annoType, Boolean countView) {
        Map<String, Object> map = new HashMap<>();
        DynamicObject announcement = BusinessDataServiceHelper.loadSingle(announcementId, ANNOUNCEMENT);
        // An unknown pk gives an empty map, not null, the same result as a project that has no
        // announcement.
        if (announcement == null) {
            return map;
        }
        // Boolean.TRUE.equals treats a null countView as false. The counter is saved before the
        // map is filled, so the returned readtimes already includes this view: a stored 4 is saved
        // and returned as 5.
        if (Boolean.TRUE.equals(countView)) {
            announcement.set("readtimes", announcement.getInt("readtimes") + 1);
            SaveServiceHelper.save(new DynamicObject[] { announcement });
        }
        map.put("annotype", annoType);
        map.put("pkvalue", announcement.getPkValue());
        map.put("annotitle", announcement.getString("annotitle"));
        map.put("content", announcement.getString("content"));
        map.put("publishdate", format(announcement.getDate("publishdate")));
        map.put("signendtime", format(announcement.getDate("signendtime")));
        map.put("readtimes", announcement.getInt("readtimes"));
        return map;
    }

    @Override
    public Map<String, Object> getAnnouncementPKIdMap(Object bidProjectId, String annoType, Boolean countView) {
        // Only "id" is loaded here. Descending publishdate puts the newest bill at index 0, and
        // the full bill is then loaded again by its pk.
        DynamicObject[] announcements = BusinessDataServiceHelper.load(ANNOUNCEMENT, "id",
                new QFilter[] { new QFilter("bidproject", "=", bidProjectId) }, "publishdate desc");
        if (announcements.length == 0) {
            return new HashMap<>();
        }
        return getAnnouncementMapById((Long) announcements[0].getPkValue(), annoType, countView);
    }

    @Override
    public List<Map<String, Object>> getBillAttach(Object formId, Object pkId) {
        return AttachmentServiceHelper.getAttachments(String.valueOf(formId), pkId, "attachmentpanel");
    }

    private static String format(Date date) {
        // Null dates stay null. A new formatter is made on each call, so no SimpleDateFormat is
        // shared between threads.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
