package com.brameto.googlebigquery.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * A stand-in for the error answers of Google's BigQuery REST API, used because Google's servers cannot be reached
 * from the machines that build and test this driver: an exception that carries the HTTP status, the error reason
 * and the message, and writes them in Google's error JSON form
 * {@code {"error":{"code":..,"message":..,"errors":[{"message":..,"domain":"global","reason":..}],"status":..}}}.
 */
final class GoogleApiException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int m_httpStatus;
    private final String m_reason;

    GoogleApiException(int httpStatus, String reason, String message) {
        super(message);
        m_httpStatus = httpStatus;
        m_reason = reason;
    }

    GoogleApiException(int httpStatus, String reason, String message, Throwable cause) {
        super(message, cause);
        m_httpStatus = httpStatus;
        m_reason = reason;
    }

    /** A 400 "invalidQuery" error, as BigQuery answers a query it cannot run. */
    static GoogleApiException invalidQuery(String message) {
        return new GoogleApiException(400, "invalidQuery", message);
    }

    /** A 400 "invalid" error, as BigQuery answers a malformed request. */
    static GoogleApiException invalid(String message) {
        return new GoogleApiException(400, "invalid", message);
    }

    /** A 404 "notFound" error with the message "Not found: " + what. */
    static GoogleApiException notFound(String what) {
        return new GoogleApiException(404, "notFound", "Not found: " + what);
    }

    /** The 404 BigQuery answers for a project that this stand-in does not hold. */
    static GoogleApiException projectNotFound(String projectId) {
        return notFound("Project " + projectId);
    }

    /** A 409 "duplicate" error with the message "Already Exists: " + what. */
    static GoogleApiException alreadyExists(String what) {
        return new GoogleApiException(409, "duplicate", "Already Exists: " + what);
    }

    int getHttpStatus() {
        return m_httpStatus;
    }

    String getReason() {
        return m_reason;
    }

    /** The gRPC-style status name Google puts beside the HTTP code. */
    static String statusName(int httpStatus) {
        switch (httpStatus) {
            case 400: return "INVALID_ARGUMENT";
            case 401: return "UNAUTHENTICATED";
            case 403: return "PERMISSION_DENIED";
            case 404: return "NOT_FOUND";
            case 409: return "ALREADY_EXISTS";
            case 501: return "UNIMPLEMENTED";
            // Status codes not listed here, such as 429 and 503, get FAILED_PRECONDITION and
            // INTERNAL in this stub, unlike Google, which names them RESOURCE_EXHAUSTED and
            // UNAVAILABLE.
            default: return httpStatus >= 500 ? "INTERNAL" : "FAILED_PRECONDITION";
        }
    }

    /** The error in Google's JSON form. */
    JsonObject toJson() {
        JsonObject item = new JsonObject();
        item.addProperty("message", getMessage());
        item.addProperty("domain", "global");
        item.addProperty("reason", m_reason);
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject error = new JsonObject();
        error.addProperty("code", m_httpStatus);
        error.addProperty("message", getMessage());
        error.add("errors", errors);
        error.addProperty("status", statusName(m_httpStatus));
        JsonObject root = new JsonObject();
        root.add("error", error);
        return root;
    }
}
