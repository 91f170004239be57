/*
 * Turns a JSON string into an EMMFillInPasswordEntity: each object in the optional config array
 * becomes a FillInPasswordEntity with whichever of method, type and key it has, and iapptype,
 * loginUrl and appsPackagename are copied when present. A JSONException is only printed, and the
 * entity comes back with whatever was set before the failure.
 */
package com.seldarex.emm.baseui.util;

import com.seldarex.emm.base.entity.EMMFillInPasswordEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMMPasswordEntityUtil {


    /**
     * Example: {"config":[{"method":"m"},5],"loginUrl":"u"} throws at the second element because 5
     * is not an object. The list is never attached, since setConfig runs after the loop, and
     * loginUrl is skipped, so an empty entity is returned.
     */
    public static EMMFillInPasswordEntity formaterPasswordEntity(String jsonStr) {
        EMMFillInPasswordEntity entity = new EMMFillInPasswordEntity();
        List<EMMFillInPasswordEntity.FillInPasswordEntity> fillInPasswordEntityList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("config")) {
                JSONArray jsonArray = jsonObject.getJSONArray("config");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                    EMMFillInPasswordEntity.FillInPasswordEntity fillInPasswordEntity = new EMMFillInPasswordEntity.FillInPasswordEntity();
                    if (jsonObject2.has("method")) {
                        fillInPasswordEntity.setMethod(jsonObject2.getString("method"));
                    }
                    if (jsonObject2.has("type")) {
                        fillInPasswordEntity.setType(jsonObject2.getString("type"));
                    }
                    if (jsonObject2.has("key")) {
                        fillInPasswordEntity.setKey(jsonObject2.getString("key"));
                    }
                    fillInPasswordEntityList.add(fillInPasswordEntity);
                }
                entity.setConfig(fillInPasswordEntityList);
            }
            if (jsonObject.has("iapptype")) {
                entity.setIapptype(jsonObject.getString("iapptype"));
            }
            if (jsonObject.has("loginUrl")) {
                entity.setLoginUrl(jsonObject.getString("loginUrl"));
            }
            if (jsonObject.has("appsPackagename")) {
                entity.setAppsPackagename(jsonObject.getString("appsPackagename"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }
}
