package kz.prilano.network.request;

/**
 * Holds the HTTP reply bytes as read by sendHTTPRequest.
 */
public class HTTPResponse extends NetworkResponse {

    public HTTPResponse(byte[] data) {
        this.data=data;
    }
}
