/*
 * Base for requests and replies, holding the raw payload bytes.
 */
package kz.prilano.network.request;

public abstract class NetworkData {
    protected byte [] data;  

    public byte[] getData() {
        return data;
    }
}
