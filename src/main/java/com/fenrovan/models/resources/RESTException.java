/*
 * Carries a failed HTTP status: the raw code in statusCode, the message passed in, and a RESTError
 * category chosen by the constructor, which tries each listed code in turn and then the 500–599
 * range.
 */
package com.fenrovan.models.resources;

public class RESTException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Stays CONNECTION_ERROR when no branch matches, for example for 302, 402 or 200.
     */
    public RESTError error = RESTError.CONNECTION_ERROR;
    public int statusCode = 0;

    public RESTException(int httpStatus, String httpMessage) {
        super(httpMessage);
        statusCode = httpStatus;
        if (httpStatus == RESTError.RESOURCE_REDIRECTION.getCode()) {
            error = RESTError.RESOURCE_REDIRECTION;
        } else if (httpStatus == RESTError.BAD_REQUEST.getCode()) {
            error = RESTError.BAD_REQUEST;
        } else if (httpStatus == RESTError.UNAUTHORIZED_ACCESS.getCode()) {
            error = RESTError.UNAUTHORIZED_ACCESS;
        } else if (httpStatus == RESTError.FORBIDDEN_ACCESS.getCode()) {
            error = RESTError.FORBIDDEN_ACCESS;
        } else if (httpStatus == RESTError.RESOURCE_NOT_FOUND.getCode()) {
            error = RESTError.RESOURCE_NOT_FOUND;
        } else if (httpStatus == RESTError.METHOD_NOT_ALLOWED.getCode()) {
            error = RESTError.METHOD_NOT_ALLOWED;
        } else if (httpStatus == RESTError.RESOURCE_CONFLICT.getCode()) {
            error = RESTError.RESOURCE_CONFLICT;
        } else if (httpStatus == RESTError.RESOURCE_GONE.getCode()) {
            error = RESTError.RESOURCE_GONE;
        } else if (httpStatus == RESTError.RESOURCE_INVALID.getCode()) {
            error = RESTError.RESOURCE_INVALID;
        } else if (httpStatus >= 500 && httpStatus <= 599) {
            error = RESTError.SERVER_ERROR;
        }
    }
}
