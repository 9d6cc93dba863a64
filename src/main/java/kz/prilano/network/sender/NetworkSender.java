/*
 * Sends HTTP and LDAP requests and turns the replies into bytes or decoded objects, with
 * sendRequest dispatching on the request class. The HTTP path opens a connection, optionally posts
 * a URL-encoded form field and reads the whole reply. The LDAP path builds a JNDI context from the
 * auth code, then either runs an extended operation or searches a subtree for one whitelisted
 * attribute, decoding each value through InstanceFunctions. The typed getters at the end set that
 * attribute on the caller's request and cast the results. The whitelist and attrIDs are instance
 * state shared by every call.
 */
package kz.prilano.network.sender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import kz.prilano.asn1.ocsp.OCSPRequest;
import kz.prilano.cms.CMSSignedData;
import kz.prilano.functions.InstanceFunctions;
import kz.prilano.jce.PKCS10CertificationRequest;
import kz.prilano.network.request.HTTPRequest;
import kz.prilano.network.request.HTTPResponse;
import kz.prilano.network.request.LDAPRequest;
import kz.prilano.network.request.LDAPResponse;
import kz.prilano.network.request.NetworkData;
import kz.prilano.network.request.NetworkRequest;
import kz.prilano.tsp.TimeStampRequest;
import kz.prilano.util.encoders.Base64;

//Класс осуществляет передачу запросов по сети
public class NetworkSender {
   
    /**
     * Whitelist checked before every search. getLdapAttributes hands out this same list, so names
     * a caller adds to it widen what sendLDAPRequest accepts.
     */
    private List<String> ldapAttributes=null; //Список LDAP-атрибутов
    /**
     * Decodes each binary attribute value found by a search into an object.
     */
    private InstanceFunctions instanceFunctions=null;
    
    /*Идентификаторы атрибутов для поиска по GetAttributes*/
    private  String [] attrIDs=new String[] {
        
        "cn",             //commonName
        "",               //Любой. Будет заменён конкретным
        "serialNumber",   //Серийный номер сертификата
        "givenName",      //Имя
        "number",         //Промежуточное имя
        "displayName",    //Отчество
        "sn",             //surname - фамилия
        "mail",           //Почта
        
        "validityFrom",   //Дата начала действия
        "validityTo",     //Дата окончания действия
        "createTimestamp",//Дата добавления
        "modifyTimestamp",//Дата. измнения
        "keyOID"          //OID ключа
    };
    
    /**
     * Fills the whitelist with the eight attribute names that sendLDAPRequest has a decoding
     * branch for. Each entry must match both the directory's spelling and the string compared in
     * those branches exactly.
     */
    public NetworkSender() {
        instanceFunctions=new InstanceFunctions();
        
        ldapAttributes=new LinkedList();
        ldapAttributes.add("userTemplate");
        ldapAttributes.add("userCertificate");
        ldapAttributes.add("cACertificate");
        ldapAttributes.add("certificateRevocationList");
        ldapAttributes.add("reqvestCertificate");
        ldapAttributes.add("reqvestOCSP");
        ldapAttributes.add("reqvestTSP");
        ldapAttributes.add("revokeCertificate");        
    }
    
    /**
     * Factory wrappers that only forward to the request constructors, so callers can build
     * requests through the sender alone.
     */
    public HTTPRequest createHTTPRequest(byte [] data,
            Integer resourceType,
            Integer authType,
            String url, 
            String login, 
            String password,
            String cgiParameter) {
        
        return new HTTPRequest(data,
                               resourceType,
                               authType,
                               url,
                               login,
                               password,
                               cgiParameter);
    }
    
    /**
     * The payload is read from the file at filePath before the request is built.
     */
    public HTTPRequest createHTTPRequest(String filePath,
            Integer resourceType,
            Integer authType,
            String url, 
            String login, 
            String password,
            String cgiParameter) {
        
        return new HTTPRequest( filePath,
                                resourceType,
                                authType,
                                url,
                                login,
                                password,
                                cgiParameter);
    }

    /**
     * Builds an extended-operation request with empty repository, attribute, filter and node. The
     * blank attribute is what later makes sendLDAPRequest run an extended operation instead of a
     * search.
     */
    public LDAPRequest createLDAPRequest(byte [] data, //Дополнительные данные 
            String id, //Идентификатор LDAP-операции
            Integer authType, //Тип аутентификации
            String url, //LDAP-URL
            String login, //Login
            String password) { //Password    
        
        return new LDAPRequest(data, //Дополнительные данные 
                                id, //Идентификатор LDAP-операции
                                authType, //Тип аутентификации
                                url, //LDAP-URL
                                login, //Login
                                password);//Password    
    }
    
    /**
     * Full form used for searches. A non-blank attribute must be one of the whitelisted names, or
     * sendLDAPRequest throws after connecting.
     */
    public LDAPRequest createLDAPRequest(byte [] data, //Дополнительные данные 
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
        
        return new LDAPRequest(data, //Дополнительные данные 
                                id, //Идентификатор LDAP-операции
                                authType, //Тип аутентификации
                                url, //LDAP-URL
                                login, //Login
                                password,//Password                         
                                repository, //Репозиторий
                                ldapOperationType, //Тип LDAP-операции
                                
                                attribute, //Атрибут
                                filter, //Фильтр
                                dnNode); //DN-узел        
    }
    
    /**
     * Same as the byte-array form, but the payload is read from the file at filePath first.
     */
    public LDAPRequest createLDAPRequest(String filePath, //файл с дополнительными данными 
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
        
        return new LDAPRequest( filePath,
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
     * Sends one request and reads the whole reply as bytes. Unknown auth or resource types throw
     * before connect, so nothing goes out in that case. The connection is always disconnected on
     * the way out.
     */
    public NetworkData sendHTTPRequest(HTTPRequest request) throws Exception {
        byte [] data=null;
        // Declared outside the try so the finally block can close whatever was opened before a
        // failure.
        InputStream in=null;  
            
        HttpURLConnection urlConn=null;
        PrintWriter out=null;
        try {        
            // A malformed URL string throws here, before any connection object exists, so the
            // finally block finds nothing to close.
            URL url=new URL(request.getUrl());
            urlConn = (HttpURLConnection) url.openConnection();
            
            // The Integer is unboxed for the switch, so a null auth type throws
            // NullPointerException before anything is sent.
            switch(request.getAuthType()) {
                case NetworkRequest.AUTH_NONE: {
                    break;
                }
                case NetworkRequest.AUTH_BASIC: {
                    //Аутентификация
                    String loginData = request.getLogin()+":"+request.getPassword();
                    // Login and password are joined as "login:password" and encoded as Cp1251
                    // before Base64. For login "u" and password "p" the header becomes "Basic
                    // dTpw".
                    byte[] loginBytes = Base64.encode(loginData.getBytes("Cp1251"));
                    String encoding = new String(loginBytes);                                          
                    urlConn.setRequestProperty("Authorization", "Basic " + encoding);
                    break;
                }
                default: {
                    // This also covers AUTH_DIGEST_MD5, which only the LDAP path supports.
                    throw new Exception("Bad HTTP authentication type: "+request.getAuthType());                   
                }
            }
            
            //Установка таймаута
            urlConn.setConnectTimeout(Integer.MAX_VALUE);
            
            //Входной поток буфера есть всегда
            urlConn.setDoInput (true); 
            
            // Form body, built only for CGI and written only after connect.
            String httpRequest=null;
            
            // Every request property, the method and doOutput are set in this switch because the
            // connection no longer accepts them once it is connected.
            switch(request.getResourceType()) {
                case HTTPRequest.CGI : {
                    
                    //Входной поток - всегда; выходной - зависит от типа ресурса
                    urlConn.setDoOutput (true);

                    //Метод запроса - POST
                    urlConn.setRequestMethod("POST");   
                    //Реферер
                    urlConn.setRequestProperty("Referer",request.getUrl());

                    // The payload bytes become a String in the platform charset and are then
                    // URL-encoded as UTF-8. With cgiParameter "req" and payload "a b" the body is
                    // "req=a+b". Content-Length is the char count of this string, which equals the
                    // byte count for the encoded part because URLEncoder emits only ASCII.
                    httpRequest=request.getCgiParameter()+"="
                            +URLEncoder.encode(new String(request.getData()),"UTF-8");

                    //Длина запроса
                    urlConn.setRequestProperty("Content-Length", 
                                                Integer.toString( httpRequest.length() ) );  
                    
                    break;
                }
                case HTTPRequest.DATA : {
                    // DATA keeps HttpURLConnection's default GET and sends no body, so the payload
                    // is not used at all.
                    break;
                }
                default: {
                    throw new Exception("Bad HTTP resource type: "+request.getResourceType());
                }
            }
                     
            // The connection is opened only after the auth header and the resource-type settings
            // are in place.
            urlConn.connect(); 
           
            // Only CGI and DATA can reach this switch, since the first one threw for every other
            // code.
            switch(request.getResourceType()) {
                case HTTPRequest.CGI : {
                    try {
                        // The writer is closed in the finally even if writing fails, and then
                        // nulled.
                        out = new PrintWriter(urlConn.getOutputStream());
                        out.write(httpRequest);
                        out.flush();
                    }
                    finally {
                        if(out!=null) {
                            try { out.close();out=null; }
                            catch(Exception e) { e.printStackTrace(); }
                        }
                    }
                    break;
                }
                case HTTPRequest.DATA : {

                    break;
                }
                default: {
                    throw new Exception("Bad HTTP resource type: "+request.getResourceType());
                }
            }
            
            in = urlConn.getInputStream();
            
            // The reply is read in 4 KB chunks until end of stream, and the whole body is
            // collected in memory.
            byte[] chunk=new byte[4096];
            int n;
            ByteArrayOutputStream buf=new ByteArrayOutputStream();

            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            
            data=buf.toByteArray();
            
            // Disconnects on success; the finally block then closes the stream and disconnects
            // once more.
            urlConn.disconnect();   
        }
        finally {
            // The stream exists only if urlConn exists. Setting urlConn to null here makes the
            // next block skip a second disconnect.
            if(in!=null) {
                try {
                    in.close();
                    in=null;
                    urlConn.disconnect();
                    urlConn=null;  
                } 
                catch (IOException e) {
                    // A close failure is printed, not rethrown, so a body that was already read is
                    // still returned.
                    e.printStackTrace();
                }
            }
            
            // Reached when the stream never opened or closing it threw.
            if(urlConn!=null) {
                try {
                    urlConn.disconnect();
                    urlConn=null;
                }
                catch(Exception e) { e.printStackTrace(); }
            }           
        }
        
        // On a normal return, data holds the full body, which may be empty.
        return new HTTPResponse(data);
    }
    
    /**
     * Получение контекста LDAP-сервера
     *        initialContextFactory Контекст.
     *        ldapSrv Адрес LDAP-сервиса
     *        securityAuthentication Тип аутентификации
     *        securityPrincipal Имя в репозитории
     *        securityCredentials Пароль
     */
    public LdapContext getLdapContext(String initialContextFactory, 
                                   String ldapSrv, 
                                   String securityAuthentication, 
                                   String securityPrincipal, 
                                   String securityCredentials,
                                   String binaryAttributes,
                                   String timeout) throws Exception
    {
        // Only non-blank arguments go into the environment. Blank or null ones are left to JNDI
        // defaults, so an empty principal means no principal is set.
        Hashtable hashtable = new Hashtable();
        if ((initialContextFactory != null) && (initialContextFactory.trim().length() > 0)) hashtable.put("java.naming.factory.initial", initialContextFactory);
        if ((ldapSrv != null) && (ldapSrv.trim().length() > 0)) hashtable.put("java.naming.provider.url", ldapSrv);
        if ((securityAuthentication != null) && (securityAuthentication.trim().length() > 0)) hashtable.put("java.naming.security.authentication", securityAuthentication);
        if ((securityPrincipal != null) && (securityPrincipal.trim().length() > 0)) hashtable.put("java.naming.security.principal", securityPrincipal);
        if ((securityCredentials != null) && (securityCredentials.trim().length() > 0)) hashtable.put("java.naming.security.credentials", securityCredentials);
        // Attribute names listed here come back as byte[] instead of String, which the cast in
        // sendLDAPRequest relies on.
        if ((binaryAttributes != null) && (binaryAttributes.trim().length() > 0)) hashtable.put("java.naming.ldap.attributes.binary", binaryAttributes);
        
        System.out.println("timeout = " + timeout);
        // Millisecond string for the provider's connect timeout; LDAPRequest supplies "4000" by
        // default.
        if ((timeout != null) && (timeout.trim().length() > 0)) {
            hashtable.put("com.sun.jndi.ldap.connect.timeout", timeout);
        }
        // Creating the context connects and binds. Any failure there, including an unreachable
        // server or rejected credentials, is swallowed and turned into null, so callers must test
        // for null rather than catch.
        try {
            return new InitialLdapContext(hashtable, null);
        } catch (Throwable ae) {
            System.out.println("OK timeout");
            return null;
        }
    }//getLdapContext
    
    /**
     * Opens a context with the same auth mapping as sendLDAPRequest and closes it at once,
     * returning true only if it opened. An unknown auth type throws inside the try and is caught,
     * so it yields false instead of an exception.
     */
    public boolean checkLDAPConnection(LDAPRequest request) throws Exception {
        LdapContext ctx = null;
        try {
            switch(request.getAuthType()) {
                case NetworkRequest.AUTH_NONE: {
                    // NONE: principal and credentials are blank, so neither is put into the
                    // environment.
                    ctx = getLdapContext("com.sun.jndi.ldap.LdapCtxFactory",
                                        request.getUrl(),
                                        "NONE",   //Аутентификация
                                        "",       //Репозиторий
                                        "" , //Password
                                        request.getAttribute(),
                                        request.getTimeout());
                    break;
                }
                case NetworkRequest.AUTH_BASIC: {
                    // SIMPLE bind: the repository string is the principal and the credential is
                    // login and password joined with a colon.
                    ctx = getLdapContext("com.sun.jndi.ldap.LdapCtxFactory",
                                        request.getUrl(),
                                        "SIMPLE",   //Аутентификация
                                        request.getRepository(),        //Репозиторий
                                        request.getLogin()+":"+request.getPassword(), //Password
                                        request.getAttribute(),
                                        request.getTimeout());
                    break;
                }
                case NetworkRequest.AUTH_DIGEST_MD5: {
                    //Подключение к LDAP-серверу
                    ctx = getLdapContext("com.sun.jndi.ldap.LdapCtxFactory", //initialContextFactory Контекст.
                                        request.getUrl(),  			 //Адрес LDAP-сервиса
                                        "DIGEST-MD5",              		 //Тип аутентификации
                                        request.getRepository()+"cn="+request.getLogin(), //Имя в репозитории
                                        request.getPassword() ,                    //Password
                                        request.getAttribute(),    //attribute                                    
                                        request.getTimeout());     //Таймаут                           
                    break;
                }
                default: {
                    throw new Exception("Bad LDAP authentication type: "+request.getAuthType());
                }
            }
        }
        catch(Throwable e) {
        	return false;
        }

        // null here means getLdapContext swallowed a connection or bind failure.
        if(ctx == null) return false;

        // A NamingException from close is outside the try and propagates to the caller.
        ctx.close();        
        return true;

    }
    
    /**
     * Connects using the request's auth code, then branches on the attribute: a blank one runs an
     * extended operation, any other runs a subtree search whose hits are decoded into objects.
     * Connection failures and unknown auth types give null, while errors after connecting
     * propagate once the context has been closed.
     */
    public NetworkData sendLDAPRequest(LDAPRequest request) throws Exception {
        LdapContext ctx = null;
        try {
            // The auth mapping here mirrors checkLDAPConnection case for case.
            switch(request.getAuthType()) {
                case NetworkRequest.AUTH_NONE: {
                    ctx = getLdapContext("com.sun.jndi.ldap.LdapCtxFactory",
                                        request.getUrl(),
                                        "NONE",   //Аутентификация
                                        "",       //Репозиторий
                                        "" , //Password
                                        request.getAttribute(),
                                        request.getTimeout());
                    break;
                }
                case NetworkRequest.AUTH_BASIC: {
                    ctx = getLdapContext("com.sun.jndi.ldap.LdapCtxFactory",
                                        request.getUrl(),
                                        "SIMPLE",   //Аутентификация
                                        request.getRepository(),        //Репозиторий
                                        request.getLogin()+":"+request.getPassword(), //Password
                                        request.getAttribute(),
                                        request.getTimeout());
                    break;
                }
                case NetworkRequest.AUTH_DIGEST_MD5: {
                    //Подключение к LDAP-серверу
                    ctx = getLdapContext("com.sun.jndi.ldap.LdapCtxFactory", //initialContextFactory Контекст.
                                        request.getUrl(),  			 //Адрес LDAP-сервиса
                                        "DIGEST-MD5",              		 //Тип аутентификации
                                        request.getRepository()+"cn="+request.getLogin(), //Имя в репозитории
                                        request.getPassword() ,                    //Password
                                        request.getAttribute(),    //attribute                                    
                                        request.getTimeout());     //Таймаут                           
                    break;
                }
                default: {
                    throw new Exception("Bad LDAP authentication type: "+request.getAuthType());
                }
            }
        }
        catch(Throwable e) {
        	// Also catches the default branch's exception, so a bad auth type returns null rather
        	// than throwing.
        	return null;
        }

        if(ctx == null) return null;
        
        LDAPResponse response=null;
        SearchControls constraints=null;
        
            // The attribute is trimmed, so one made only of spaces also selects the extended
            // operation; a null attribute throws NullPointerException here.
            if(request.getAttribute().trim().equals("")) {
                
                try {
                    // JNDI passes the server reply to LDAPRequest.createExtendedResponse, which
                    // builds an LDAPResponse, so the cast holds. That response never gets an
                    // object list.
                    response=(LDAPResponse)ctx.extendedOperation(request);
                }
                finally {
                    // The context is closed whether the operation returned or threw.
                    try { ctx.close(); }
                    catch(Exception e) { e.printStackTrace(); }
                    ctx=null;
                }
            }
            else {
                // Created before the search so that only its object list has to be filled in.
                response=new LDAPResponse();
                
                try {
                
                    // The match is exact and case-sensitive. The exception reaches the caller
                    // after the finally below closes the context.
                    if(! ldapAttributes.contains(request.getAttribute())) throw new Exception("Bad attribute: "+request.getAttribute());

                    constraints=new SearchControls();

                    //Для метода GetAttribute
                    attrIDs[1]=request.getAttribute();
                    // Slot 1 of attrIDs is overwritten with the requested attribute before the
                    // array is handed over, so the search returns it alongside the fixed names.
                    // The array is a field, so the value stays there until the next search.
                    constraints.setReturningAttributes(attrIDs);

                    // Searches the named node and every entry below it.
                    constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

                    /*
                    SearchControls.OBJECT_SCOPE	Scope for an object
                    SearchControls.ONELEVEL_SCOPE	Scope for one level below an object
                    SearchControls.SUBTREE_SCOPE	Scope for a subtree
                    */

                    //Фильтр
                    String filter=request.getFilter();

                    // With no filter, any entry holding the attribute matches, e.g.
                    // "userCertificate=*". A given filter such as "(cn=test)" is ANDed in as
                    // "(&(userCertificate=*)(cn=test))".
                    if(filter.equals("")) filter=request.getAttribute()+"=*";
                    else filter="(&("+request.getAttribute()+"=*)"+filter+")";

                    //Поиск
                    NamingEnumeration enu=ctx.search( request.getDnNode(), filter,  constraints);
                    // Filled in result order. Values that fail to decode are skipped, so the list
                    // can be shorter than the number of values found.
                    List objects=new ArrayList();

                    while(enu.hasMoreElements()) {                        
                        // Each result carries only the attributes named in attrIDs.
                        Attributes ats=((SearchResult)enu.next()).getAttributes();    

                        if(ats==null) continue;
                        
                        Attribute attr = ats.get( request.getAttribute() );

                        // A multi-valued attribute yields one object per value.
                        for(int c=0; c<attr.size();c++) {
                            // The attribute was declared binary in getLdapContext, so each value
                            // arrives as a byte array.
                            byte [] d=(byte[])attr.get(c);
                            
                            try {
                                // The three certificate attributes share one decoding code, and
                                // the matching typed getters cast the results to X509Certificate.
                                if(request.getAttribute().equals("userTemplate") || 
                                        request.getAttribute().equals("userCertificate") ||
                                        request.getAttribute().equals("cACertificate") ) {

                                    objects.add(
                                        instanceFunctions.getObject(
                                        d,
                                        0,
                                        0) );
                
                                    continue;
                                }                               
                                
                                //Возможность возвращать объекты
                                if(request.getAttribute().equals("certificateRevocationList") ) {
                                    
                                    // getCRLsOverLdap casts each object from this branch to
                                    // X509CRL.
                                    objects.add(
                                        instanceFunctions.getObject(
                                        d,
                                        0,
                                        1));
                
                                    continue;
                                }
                                
                                //Возможность возвращать объекты
                                if(request.getAttribute().equals("reqvestCertificate") ) {
                                    
                                    // getCertRequestsOverLdap casts each object from this branch
                                    // to PKCS10CertificationRequest.
                                    objects.add(
                                        instanceFunctions.getObject(
                                        d,
                                        0,
                                        2));
                
                                    continue;                                   
                                }
                                
                                //Возможность возвращать объекты
                                if(request.getAttribute().equals("reqvestOCSP") ) {
                                    
                                    // getOCSPRequestsOverLdap casts each object from this branch
                                    // to OCSPRequest.
                                    objects.add(
                                        instanceFunctions.getObject(
                                        d,
                                        0,
                                        3));
                
                                    continue;
                                }
                                
                                //Возможность возвращать объекты
                                if(request.getAttribute().equals("reqvestTSP") ) {
                                    
                                    // getTSPRequestsOverLdap casts each object from this branch to
                                    // TimeStampRequest.
                                    objects.add(
                                        instanceFunctions.getObject(
                                        d,
                                        0,
                                        4));
                
                                    continue;
                                }
                                
                                //Возможность возвращать объекты
                                if(request.getAttribute().equals("revokeCertificate") ) {
                                    
                                    // getRevCertRequestsOverLdap casts each object from this
                                    // branch to CMSSignedData.
                                    objects.add(
                                        instanceFunctions.getObject(
                                        d,
                                        0,
                                        5));
                
                                    continue;
                                }
                                // Reached only for an attribute that passed the whitelist but has
                                // no branch here, which requires a name added through
                                // getLdapAttributes. It stops reading that entry's values.
                                break;
                            }
                            catch(Exception e) {                                
                                // A value that fails to decode is printed and skipped, and the
                                // loop moves on to the next value.
                                e.printStackTrace();
                            }
                        }
                    }
                    
                    response.setObjects(objects);
                }
                finally {
                    // Runs on success and also when the whitelist check, the search or result
                    // paging throws.
                    if(ctx!=null) {
                        try { ctx.close(); }
                        catch(Exception e) { e.printStackTrace(); }
                        ctx=null;
                    }
                }
            }
                       
        return response;
    }        
    
    /**
     * Dispatches on the runtime class, and any other NetworkData, including a response object,
     * gives null. An LDAP connection failure also comes back as null here, whereas
     * getObjectsOverLdap turns it into an exception.
     */
    public NetworkData sendRequest(NetworkData request) throws Exception {
        
        if(request instanceof HTTPRequest) {
            return sendHTTPRequest((HTTPRequest)request);
        }
        else if (request instanceof LDAPRequest) {
            return sendLDAPRequest((LDAPRequest)request);
        }
        
        return null;
    }
    
    /**
     * Overwrites the attribute on the caller's request, and the change remains after the call. It
     * then searches and casts each object, so an object of another class would throw
     * ClassCastException.
     */
    public List<X509Certificate>getCertTemplatesOverLdap(LDAPRequest ldapRequest) throws Exception {
    	
    	ldapRequest.setAttribute("userTemplate");
    	
    	Iterator iterator = getObjectsOverLdap(ldapRequest).iterator();
    	List certs = new LinkedList();
    	while (iterator.hasNext())
        certs.add( (X509Certificate) iterator.next());

      return certs;
    }
    
    /**
     * Same pattern as above, with userCertificate values cast to X509Certificate.
     */
    public List<X509Certificate>getCertsOverLdap(LDAPRequest ldapRequest) throws Exception { 
	  
	  ldapRequest.setAttribute("userCertificate");
	  
	  Iterator iterator = getObjectsOverLdap(ldapRequest).iterator();

      List certs = new LinkedList();
      while (iterator.hasNext())
        certs.add( (X509Certificate) iterator.next());

      return certs;
    }
    
    /**
     * Same pattern, with cACertificate values cast to X509Certificate.
     */
    public List<X509Certificate>getCACertsOverLdap(LDAPRequest ldapRequest) throws Exception { 
   
    ldapRequest.setAttribute("cACertificate");
   
    Iterator iterator = getObjectsOverLdap(ldapRequest).iterator();

      List certs = new LinkedList();
      while (iterator.hasNext())
        certs.add( (X509Certificate) iterator.next());

      return certs;
    }
    
    /**
     * Same pattern, with reqvestCertificate values cast to PKCS10CertificationRequest.
     */
    public List<PKCS10CertificationRequest>getCertRequestsOverLdap(LDAPRequest ldapRequest) throws Exception { 
   
     ldapRequest.setAttribute("reqvestCertificate");
   
     Iterator iterator = getObjectsOverLdap(ldapRequest).iterator();

      List requests = new LinkedList();
      while (iterator.hasNext())
        requests.add( (PKCS10CertificationRequest) iterator.next());

      return requests;
    }

    /**
     * Same pattern, with certificateRevocationList values cast to X509CRL.
     */
    public List<X509CRL>getCRLsOverLdap(LDAPRequest ldapRequest) throws Exception { 
   
     ldapRequest.setAttribute("certificateRevocationList");
   
     Iterator iterator = getObjectsOverLdap(ldapRequest).iterator();

      List crls = new LinkedList();
      while (iterator.hasNext())
        crls.add( (X509CRL) iterator.next());

      return crls;
    }
    
    /**
     * Same pattern, with reqvestOCSP values cast to OCSPRequest.
     */
    public List<OCSPRequest>getOCSPRequestsOverLdap(LDAPRequest ldapRequest) throws Exception { 
   
         ldapRequest.setAttribute("reqvestOCSP");
       
         Iterator iterator = getObjectsOverLdap(ldapRequest).iterator();

         List requests = new LinkedList();
         while (iterator.hasNext())
         requests.add( (OCSPRequest) iterator.next());

        return requests;
    }      
        
    /**
     * Same pattern, with reqvestTSP values cast to TimeStampRequest.
     */
    public List<TimeStampRequest>getTSPRequestsOverLdap(LDAPRequest ldapRequest) throws Exception { 
   
     ldapRequest.setAttribute("reqvestTSP");
   
     Iterator iterator = getObjectsOverLdap(ldapRequest).iterator();

      List requests = new LinkedList();
      while (iterator.hasNext())
        requests.add( (TimeStampRequest) iterator.next());

      return requests;
    }  
    
    /**
     * Same pattern, with revokeCertificate values cast to CMSSignedData.
     */
    public List<CMSSignedData>getRevCertRequestsOverLdap(LDAPRequest ldapRequest) throws Exception { 
   
        ldapRequest.setAttribute("revokeCertificate");
        
        Iterator iterator = getObjectsOverLdap(ldapRequest).iterator();

        List requests = new LinkedList();
        while (iterator.hasNext())
        requests.add( (CMSSignedData) iterator.next());

        return requests;
    } 
    
    public List<Object>getObjectsOverLdap(LDAPRequest ldapRequest) throws Exception { 
   
     LDAPResponse response = (LDAPResponse)sendLDAPRequest(ldapRequest);     
     // A null reply means a connection or bind failure or a bad auth type, and it is turned into
     // an exception naming the URL.
     if(response==null) throw new Exception("No LDAP reply from "+ldapRequest.getUrl());
     // For a blank attribute the reply comes from the extended operation and has no list, so this
     // returns null.
     return response.getObjects();
    }

    /**
     * Returns the whitelist field itself, so changes made through it affect later searches.
     */
    public List<String> getLdapAttributes() {
        return ldapAttributes;
    }
}
