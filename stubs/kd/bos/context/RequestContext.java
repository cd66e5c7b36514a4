// Stand-in for the host platform: who is working now (user, business partner, org, IP, language, session); tests and the example set it.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private Long bizPartnerId;
    private long orgId;
    private String loginIP;
    private Lang lang = Lang.zh_CN;
    private final String globalSessionId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** The current user's id as text. */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The business partner the user logged in for; null when none. */
    public Long getBizPartnerId() {
        return bizPartnerId;
    }

    public void setBizPartnerId(Long bizPartnerId) {
        this.bizPartnerId = bizPartnerId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
