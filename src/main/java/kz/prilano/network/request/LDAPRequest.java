package kz.prilano.network.request;

import javax.naming.NamingException;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

import kz.prilano.file.FileSystemFunctions;

//Класс LDAP-запроса
public class LDAPRequest extends NetworkRequest implements ExtendedRequest {
    //Константы
    public static final int
            LDAP_EXTENDED_OPERATION = 0,
            LDAP_SEARCH             = 1;
    
    /**
     * Returned by getID, which JNDI uses to name the extended operation.
     */
    private String id;//Идентификатор LDAP-операции
    /**
     * Used as the SIMPLE bind principal, or for DIGEST-MD5 as the prefix placed before "cn=" +
     * login.
     */
    private String   repository=""; //Репозиторий
    /**
     * Also passed to JNDI as the binary-attribute list. When it is blank, sendLDAPRequest runs an
     * extended operation instead of a search.
     */
    private String   attribute="";  //Атрибут
    /**
     * Extra filter ANDed with "attribute=*". An empty string means only the presence test is used.
     */
    private String   filter="";     //Фильтр
    /**
     * Base DN for the subtree search.
     */
    private String   dnNode="";     //DN-узел
    /**
     * Passed as the JNDI connect timeout in milliseconds. No constructor sets it, so every request
     * uses 4000.
     */
    private String   timeout="4000";  //Таймаут
    /**
     * Only stored. sendLDAPRequest chooses between the extended operation and the search from the
     * attribute, not from this field.
     */
    private Integer  ldapOperationType = LDAP_EXTENDED_OPERATION; //Тип LDAP-операции

    public LDAPRequest(byte [] data, //Дополнительные данные 
            String id, //Идентификатор LDAP-операции
            Integer authType, //Тип аутентификации
            String url, //LDAP-URL
            String login, //Login
            String password,//Password    
            String repository, //Репозиторий
            Integer ldapOperationType, //Тип LDAP-операции
            
            String attribute, //Атрибут
            String filter, //Фильтр
            String dnNode) { //DN-узел
        
        this.protocol=LDAP;
        this.data=data;
        this.id = id;
        this.authType = authType;
        this.url = url;
        this.login = login;
        this.password = password;
        
        this.repository    =repository; //Репозиторий        
        this.attribute     =attribute;  //Атрибут      
        this.filter        =filter;     //Фильтр         
        this.dnNode        =dnNode;     //DN-узел        
        this.ldapOperationType =ldapOperationType; //Тип LDAP-операции
    }
    
    /**
     * Reads the whole file into data, then builds the request as the byte-array constructor does.
     */
    public LDAPRequest(String filePath, //Файл с дополнительными данными 
            String id, //Идентификатор LDAP-операции
            Integer authType, //Тип аутентификации
            String url, //LDAP-URL
            String login, //Login
            String password,//Password                        
            String repository, //Репозиторий
            Integer ldapOperationType,//Тип LDAP-операции            
            String attribute, //Атрибут
            String filter, //Фильтр
            String dnNode) { //DN-узел 
        
        this(new FileSystemFunctions().readData(filePath),
                 id,
                 authType,
                 url,
                 login,
                 password,          
                 repository, //Репозиторий
                 ldapOperationType, //Тип LDAP-операции
                 attribute, //Атрибут
                 filter, //Фильтр
                 dnNode); //DN-узел 
    }
    
    /**
     * Extended-operation form. With an empty attribute, filter and DN, sendLDAPRequest sends the
     * request itself through ctx.extendedOperation.
     */
    public LDAPRequest(byte [] data,
            String id,
            Integer authType,
            String url,
            String login,
            String password) {
            
        this(data, 
                id, 
                authType,
                url,
                login,
                password,
                "", //Репозиторий
                LDAP_EXTENDED_OPERATION,//Тип LDAP-операции
                
                "", //Атрибут         
                "", //Фильтр         
                "");//DN-узел        
    }

    //Для интерфейса ExtendedRequest//////////////////////////////////////////////////////
    public String getID() {
        return id;
    }

    /**
     * The request data is the encoded value sent with the extended operation. It is the same
     * array, not a copy.
     */
    public byte[] getEncodedValue() {
        return getData();
    }

    /**
     * JNDI calls this to wrap the server reply. The two ints give offset and length inside
     * berValue, and LDAPResponse clips them to the array bounds.
     */
    public ExtendedResponse createExtendedResponse(String id, byte[] berValue, int offset, int length) throws NamingException {
        return new LDAPResponse(id, berValue, offset, length);
    }
    //////////////////////////////////////////////////////////////////////////////////////

    public String getRepository() {
        return repository;
    }

    public String getAttribute() {
        return attribute;
    }
    
    /**
     * The only setter. The getXxxOverLdap methods in NetworkSender overwrite this on the caller's
     * request, and the new value stays after they return.
     */
    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getFilter() {
        return filter;
    }

    public String getDnNode() {
        return dnNode;
    }

    public String getTimeout() {
        return timeout;
    }

    public Integer getLdapOperationType() {
        return ldapOperationType;
    }
    
}
