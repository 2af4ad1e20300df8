/*
 * Creates or updates a reporter on the server by sending its JSON wrapped under a "reporter" key:
 * POST for create, and PUT to the reporter's id for update. It then parses the reply and passes
 * the reporter's favorite ids to the local report record, so the stored favorite flags follow the
 * server.
 */
package com.fenrovan.spot.models;

import com.fenrovan.models.resources.RESTClient;
import com.fenrovan.models.resources.ResourceFactory;
import com.fenrovan.spot.Spot;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class ReporterResourceFactory extends ResourceFactory {
    public ReporterResourceFactory(RESTClient rest) {
        super(rest, Reporter.class);
    }

    public Reporter create(Reporter reporter) throws Exception {
        return createOrUpdate(reporter, false);
    }

    public Reporter update(Reporter reporter) throws Exception {
        return createOrUpdate(reporter, true);
    }

    public Reporter createOrUpdate(Reporter reporter, boolean update) throws Exception {
        HttpResponse postResponse;

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("reporter", toJSON(reporter));
        String postData = jsonObject.toString();

        if (!update) {
            postResponse = rest.post("/reporters.json", postData, "application/json");
        } else {
            postResponse = rest.put(String.format("/reporters/%s.json", reporter.getId()), postData, "application/json");
        }

        Reporter result = null;
        // Either 201 or 200 counts as success and the body is parsed. Any other status is handed
        // to checkHttpStatus.
        if (postResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED || postResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            result = (Reporter) fromJSON(rest.getJSONObject(postResponse.getEntity()));
        } else {
            rest.checkHttpStatus(postResponse);
        }

        // Update local favorites flags from response
        Spot.reportRecord.setFavoritesFlags(result.getFavoriteIds());

        return result;
    }
}
