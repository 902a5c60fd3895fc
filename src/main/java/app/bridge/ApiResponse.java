/*
 * Immutable pairing of a reply body with its status code. equals and hashCode both use the two
 * fields, and the body is compared through Checks.areEqual.
 */
package app.bridge;

import app.sensor.Checks;

/**
 * Status code and body of a server reply.
 */
public final class ApiResponse {

    public final int code;

    public final String body;

    /**
     * Arguments come body first and code second, which is the reverse of the field order and of
     * the toString output.
     */
    public ApiResponse(String body, int code) {
        this.code = code;
        this.body = body;
    }

    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApiResponse)) return false;
        ApiResponse other = (ApiResponse) o;
        if (this.code != other.code) return false;
        return Checks.areEqual(this.body, other.body);
    }

    public final int hashCode() {
        int result = Integer.hashCode(this.code);
        return (result * 31) + this.body.hashCode();
    }

    public final String toString() {
        return "Res(code=" + this.code + ", body=" + this.body + ")";
    }
}
