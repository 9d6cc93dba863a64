/*
 * Adds protocol, authentication code, URL and credentials to the payload. Subclasses set these
 * fields in their constructors, and NetworkSender branches on the getters.
 */
package kz.prilano.network.request;

public abstract class NetworkRequest extends NetworkData {
    public static final int LDAP = 0;
    public static final int HTTP = 1;
    
    /**
     * Defaults to LDAP; HTTPRequest overwrites it with HTTP.
     */
    protected Integer protocol = LDAP; //Протокол взаимодействия
    
    //Типы аутентификации   
    public static final int AUTH_NONE       = 0;
    public static final int AUTH_BASIC      = 1;
    /**
     * Only the LDAP path accepts DIGEST-MD5, and sendHTTPRequest throws for it.
     */
    public static final int AUTH_DIGEST_MD5 = 2;

    protected Integer authType = AUTH_NONE; //Тип аутентификации
    protected String url= "";          //URL           
    protected String login="";         //Login
    protected String password="";      //Password

    public Integer getProtocol() {
        return protocol;
    }
    
    public Integer getAuthType() {
        return authType;
    }

    public String getUrl() {
        return url;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
    
}
