/*
 * Lists the error categories that RESTException assigns, each tied to the status code it is
 * matched against; the 0 of CONNECTION_ERROR matches no HTTP status and is the default.
 */
package com.fenrovan.models.resources;

public enum RESTError {
    CONNECTION_ERROR(0),
    RESOURCE_REDIRECTION(301),
    BAD_REQUEST(400),
    UNAUTHORIZED_ACCESS(401),
    FORBIDDEN_ACCESS(403),
    RESOURCE_NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    RESOURCE_CONFLICT(409),
    RESOURCE_GONE(410),
    RESOURCE_INVALID(422),
    SERVER_ERROR(500);

    private int code;

    private RESTError(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
