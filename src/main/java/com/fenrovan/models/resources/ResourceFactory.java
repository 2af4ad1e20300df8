package com.fenrovan.models.resources;

import com.fenrovan.models.Model;
import com.fenrovan.models.ModelFactory;

import java.util.ArrayList;

import org.apache.http.HttpResponse;

/**
 * Loads models of type T from a REST resource named by the model's plural name.
 */
public class ResourceFactory<T extends Model> extends ModelFactory<T> {

    protected RESTClient rest;

    public ResourceFactory(RESTClient rest, Class<T> type) {
        super(type);
        this.rest = rest;
    }

    /**
     * findAll
     * Finds all models in the resource, using the default JSON endpoint.
     * @return A list of models
     * @throws Exception
     */
    public ArrayList<T> findAll() throws Exception {
        return findMany(String.format("/%s.json", metaModel.getPluralModelName()) );
    }

    /**
     * find
     * Finds a single model by ID, using the default JSON endpoint.
     * @param id ID of the model to find
     * @return The model requested
     * @throws Exception
     */
    public T find(String id) throws Exception {
        // Builds "/<plural>/<id>.json". The id is inserted as given, without URL encoding.
        return findOne(String.format("/%s/%s.json", metaModel.getPluralModelName(), id));
    }

    /**
     *
     * findMany gets a list of models from the server.
     * @param path The resource path
     * @return A list of models
     * @throws Exception
     */
    protected ArrayList<T> findMany(String path) throws Exception {
        HttpResponse response = rest.get(path);
        // The status is checked before parsing, so a response other than 200 or 201 raises a
        // RESTException instead of a JSON error.
        rest.checkHttpStatus(response);
        // The response must be a top-level JSON array.
        return fromJSON(rest.getJSONArray(response.getEntity()));
    }

    /**
     *
     * findOne gets a single model from the server.
     * @param path The resource path
     * @return A model
     * @throws Exception
     */
    protected T findOne(String path) throws Exception {
        HttpResponse response = rest.get(path);
        rest.checkHttpStatus(response);
        // The response must be a top-level JSON object.
        return fromJSON(rest.getJSONObject(response.getEntity()));
    }
}
