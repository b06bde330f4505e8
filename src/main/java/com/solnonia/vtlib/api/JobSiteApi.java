/*
 * Binds the generic ModelApi request flow to JobSite records, encoding and decoding them as JSON
 * lists.
 */
package com.solnonia.vtlib.api;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.network.OkHttpHelper;

public class JobSiteApi extends ModelApi<JobSite> {

    public JobSiteApi(String path, OkHttpHelper httpHelper, Gson gson) {
        super(httpHelper, path, new ListConverter<>(JobSite.class, gson));
    }
}
