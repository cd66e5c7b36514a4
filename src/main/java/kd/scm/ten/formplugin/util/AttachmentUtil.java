/*
 * Turns a bill's attachments into rich-text HTML download links. listAttach fetches the
 * attachments of one bill through AttachmentServiceHelper and keeps four keys per entry;
 * getRichContent takes that list and appends one escaped link per attachment to the given rich
 * text. getRichContent uses getProjectTag to put the first link after a bold title and escapeHtml
 * for each link target and name. It reads the request language and the session's CSRF token from
 * RequestContext and SessionManager, so it needs an active request context.
 */
package kd.scm.ten.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.session.SessionManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * AttachmentUtil
 * 附件工具类
 */
public class AttachmentUtil {

    /**
     * 根据单据id取得附件列表,返回map值的list，无附件时返回null
     */
    @SdkDeprecated
    public static List<Map<String, Object>> listAttach(Object attachformid, Object pkValue, String key) {
        List<Map<String, Object>> attachs = new ArrayList<>();
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(String.valueOf(attachformid), pkValue, key, false);
        // A null or empty attachment list yields null, not an empty list, so callers must check
        // for null.
        if (attachments != null && attachments.size() != 0) {
            for (int i = 0; i < attachments.size(); i++) {
                Map<String, Object> attach = new HashMap<>();
                Map<String, Object> map = attachments.get(i);
                // Only name, url, entityNum and billPkId are copied; any other key from the
                // service is dropped.
                attach.put("name", map.get("name"));
                attach.put("url", map.get("url"));
                attach.put("entityNum", map.get("entityNum"));
                attach.put("billPkId", map.get("billPkId"));
                attachs.add(attach);
            }
            return attachs;
        }
        return null;
    }

    @SdkDeprecated
    public static String getRichContent(List<Map<String, Object>> attachs, String richStr, String subTitle) {
        // With a null or empty list the rich text is returned unchanged.
        if (attachs != null && attachs.size() != 0) {
            String attachStr = "";
            char ch = '\"';
            String frontStr = " <a style='color:blue;' href = " + ch;
            // Closes the href quote and adds a download attribute, so each link reads href="…"
            // download="file">.
            String afterStr = ch + "download=" + ch + "file" + ch + ">";
            if(subTitle == null){
                // A null subtitle is replaced by the localized default title.
                subTitle = ResManager.loadKDString("附件","AttachmentUtil_0","scm-ten-formplugin");
            }
            //附件左边距：中文环境按标题长度计算，其他语言使用固定值
            int marginLeft = 3 * (subTitle.length()/2);
            // Integer division sets the indent: a 2-character title gives 3*(2/2)=3, and a
            // 5-character title gives 3*(5/2)=6; the value is used as a percent.
            String marginLeftStr = "";
            marginLeftStr = String.valueOf(marginLeft);
            Lang lang = RequestContext.get().getLang();
            if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)){
                marginLeftStr = "7.3";
            }
            // The token is read from the global session and appended to every link as
            // kd_cs_ticket.
            String kdCsTicket = SessionManager.getAttributeFromSession(RequestContext.get().getGlobalSessionId(),
                    "kdCsrfToken");
            for (int i = 0; i < attachs.size(); i++) {
                String url = (String) attachs.get(i).get("url");
                String name = (String) attachs.get(i).get("name");

                String formId = (String) attachs.get(i).get("entityNum");
                String appId = "bid";
                // The app id is the text before the first underscore, so "ten_online_bid" gives
                // "ten"; a null or empty entityNum keeps "bid".
                if(!StringUtils.isEmpty(formId)){
                    appId = formId.split("_")[0];
                }
                // These two form ids are mapped to other forms, and their app ids are set with
                // them.
                if("bid_query_letters".equals(formId)){
                    formId = "ten_query_letters";
                    appId = "ten";
                }else if("rebm_query_letters_inh".equals(formId)){
                    formId = "resp_query_letters";
                    appId = "resp";
                }

                // The whole query string is escaped together with the URL, so each & becomes &amp;
                // inside the href attribute.
                String href = escapeHtml(url + "&appId=" + appId + "&fId=" + formId + "&kd_cs_ticket=" + kdCsTicket);
                String nameText = escapeHtml(name);
                // The first link sits inline after the bold title; each later link gets its own
                // paragraph, indented by marginLeftStr percent.
                if (i == 0) {
                    //第一个附件的样式
                    attachStr += getProjectTag(subTitle, frontStr + href + afterStr + nameText + "</a>");
                }
                if (i > 0) {
                    attachStr += "<p style=\"line-height: 2em;font-size: 14px;margin-left:" + marginLeftStr + "%;\">" + frontStr + href + afterStr + nameText + "</a></p>";
                }
            }
            return richStr + attachStr;
        }
        return richStr;
    }

    private static String escapeHtml(String value) {
        // String.valueOf turns a null value into the text "null" instead of throwing.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only these five characters are replaced; for example "a<b" becomes "a&lt;b", and
            // every other character is copied as is.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Title and content are inserted as given, so content can carry markup such as the escaped
     * link built above. The title is followed by a full-width colon inside the strong tag.
     */
    public static String getProjectTag(String title, String content) {
        //strong 中的字体属性单独设置
        String text= ResManager.loadKDString("微软雅黑","AttachmentUtil_1","scm-ten-formplugin");
        String b = "<strong style=\"padding: 0px; margin: 0px; color: rgb(80, 80, 80); font-family: "+text+", Arial; font-size: 14px; text-align: justify; white-space: normal;\">"+title+"：</strong>";
        String p = "<p style=\"line-height: 2em;font-size: 14px;\">" + b + content + "</p>";
        return p;
    }
}
