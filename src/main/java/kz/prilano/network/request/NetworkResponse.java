package kz.prilano.network.request;

/**
 * Base for replies; adds nothing to the payload holder.
 */
public abstract class NetworkResponse extends NetworkData{
    
}
