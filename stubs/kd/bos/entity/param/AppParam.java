// Stand-in for the host platform: which application parameters to read (app and org; view type and accounting org are not kept).
package kd.bos.entity.param;

public class AppParam {

    private final String appId;
    private final Long orgId;

    public AppParam(String appId, String viewType, Long orgId, long actBookId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
