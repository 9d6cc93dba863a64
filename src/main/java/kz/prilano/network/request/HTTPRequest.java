/*
 * Carries the payload bytes, target URL, credentials and two mode codes for one HTTP exchange,
 * which NetworkSender.sendHTTPRequest reads back through the getters. The protocol field is fixed
 * to HTTP so that sendRequest can tell it apart from an LDAP request.
 */
package kz.prilano.network.request;

import kz.prilano.file.FileSystemFunctions;

//Класс HTTP-запроса
public class HTTPRequest extends NetworkRequest {
    //Константы
    public static final int CGI = 0;//CGI-параметры
    public static final int DATA=1;//данные
    
    /**
     * CGI posts the payload as one URL-encoded form field; DATA sends no body and only reads the
     * reply.
     */
    private Integer resourceType = CGI;//Тип ресурса
    /**
     * Becomes the form field name, so with "req" the posted body starts with "req=".
     */
    private String cgiParameter = "";//CGI-параметры

    public HTTPRequest(byte [] data,
            Integer resourceType,
            Integer authType,
            String url, 
            String login, 
            String password,
            String cgiParameter) {
        this.data=data;
        this.protocol=HTTP;
        this.resourceType = resourceType;
        this.authType = authType;
        this.url = url;
        this.login = login;
        this.password = password;
        this.cgiParameter = cgiParameter;
    }
    
    public HTTPRequest(String filePath,
            Integer resourceType,
            Integer authType,
            String url, 
            String login, 
            String password,
            String cgiParameter) {
        // Reads the whole file through FileSystemFunctions and passes the bytes to the byte-array
        // constructor, so both constructors end in the same state.
        this(new FileSystemFunctions().readData(filePath),
                resourceType,
                authType,
                url,
                login,
                password,
                cgiParameter);
    }

    public Integer getResourceType() {
        return resourceType;
    }

    public String getCgiParameter() {
        return cgiParameter;
    }    
}
