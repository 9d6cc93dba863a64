package kz.prilano.network.request;

/**
 * Holds the HTTP reply as read by sendHTTPRequest, with its lines joined and no separators between
 * them.
 */
public class HTTPResponse extends NetworkResponse {

    public HTTPResponse(byte[] data) {
        this.data=data;
    }
}
