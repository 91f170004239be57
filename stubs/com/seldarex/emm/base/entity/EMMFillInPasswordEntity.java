// Stand-in for the EMM SDK's auto-fill configuration (which views of an app get user and password).
package com.seldarex.emm.base.entity;

import java.util.List;

public class EMMFillInPasswordEntity {

    /**
     * The view ids to fill, in the order user name, password, login button.
     */
    public List<FillInPasswordEntity> config;
    private String iapptype;
    private String loginUrl;
    private String appsPackagename;

    public void setConfig(List<FillInPasswordEntity> config) {
        this.config = config;
    }

    public String getIapptype() {
        return iapptype;
    }

    public void setIapptype(String iapptype) {
        this.iapptype = iapptype;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getAppsPackagename() {
        return appsPackagename;
    }

    public void setAppsPackagename(String appsPackagename) {
        this.appsPackagename = appsPackagename;
    }

    public static class FillInPasswordEntity {
        public String method;
        public String type;
        public String key;

        public void setMethod(String method) {
            this.method = method;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }
}
