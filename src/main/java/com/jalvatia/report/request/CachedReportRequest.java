/*
 * Builds one POST body that uploads stored report rows in a batch, next to the common device
 * fields from createBaseJson. Each row's saved JSON text is parsed back into an object and
 * appended to the array named after the row's type.
 */
package com.jalvatia.report.request;

import com.jalvatia.util.Logger;
import com.jalvatia.report.ReportData;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CachedReportRequest extends BaseRequest {
    private static final String TAG = CachedReportRequest.class.getSimpleName();
    private String method = "POST";
    private String url = "http://service.example/core/cached";

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getMethod() {
        return method;
    }

    public CachedReportRequest(List<ReportData> datas) {
        // A null list leaves the entity unset; an empty list still yields a body of base fields
        // only.
        if(datas == null)
            return;
        StringEntity entity;
        String json = buildJson(datas);
        Logger.debug(TAG, "upload json data "+json);

        try {
            entity = new StringEntity(json, "UTF-8");
            this.setEntity(entity);
        } catch (UnsupportedEncodingException e) {

        }
    }


    private String buildJson(List<ReportData> reportDatas) {
        JSONObject json = createBaseJson();
        // The try wraps the whole loop, so the first row whose JSON fails to parse ends the batch,
        // and rows added before it are still sent.
        try {
            for(ReportData data: reportDatas){


                JSONArray array =getOrCreateArray(json, data);
                JSONObject obj = new JSONObject(data.reportJsonData);
                array.put(obj);
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "gen Json error", e);
        }

        return json.toString();
    }

    /**
     * Rows of one type share an array, e.g. types A, B, A give A holding rows one and three and B
     * holding row two.
     */
    private JSONArray getOrCreateArray(JSONObject json, ReportData data) throws JSONException{
        JSONArray array = null;
        if(json.has(data.type))
            array = json.getJSONArray(data.type);
        else{
            Logger.debug(TAG, "Generate new Json Array name is = "+data.type);
            array =  new JSONArray();
            json.put(data.type, array);
        }
        return array;
    }
}
