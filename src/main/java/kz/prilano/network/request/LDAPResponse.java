/*
 * Wraps the reply to an LDAP extended operation as a clipped copy of the byte slice JNDI hands
 * over. For attribute searches it instead carries a list of decoded objects that NetworkSender
 * fills in through setObjects.
 */
package kz.prilano.network.request;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.ldap.ExtendedResponse;

public class LDAPResponse extends NetworkResponse implements ExtendedResponse {
    
    private String id;//Идентификатор LDAP-операции
    /**
     * Stays null unless setObjects is called, so a reply built from an extended operation returns
     * null from getObjects.
     */
    private List<Object> objects = null;

    /**
     * Empty holder used by the search path, where only the object list matters.
     */
    public LDAPResponse() throws NamingException {
        this.id="";
        this.data=null;
    }
    
    public LDAPResponse(String id, byte [] res, int offset, int length) throws NamingException {
        this.id=id;
        this.data = subArray(res, offset, length);
    }

    //Для интерфейса ExtendedResponse//////////////////////////////////////////////////////
    public String getID() {
        return id;
    }

    public byte[] getEncodedValue() {
        return getData();
    }
    //////////////////////////////////////////////////////////////////////////////////////
    
    private byte [] subArray(byte [] res, int offset, int length) {
        // Clips the slice to the array. With res.length 10, offset 8 and length 5 it copies bytes
        // 8 and 9; offset 10 gives an empty array, and a null array stays null.
        if(res==null) return null;
        if(offset<0) return new byte [0];
        if(offset > res.length) return new byte [0];
        if(offset+length>res.length) length=(res.length-offset);
        if(length<=0) return new byte [0];
        byte [] data = new byte [length];
        System.arraycopy(res, offset, data, 0, length);
        
        return data;
    }

    public List<Object> getObjects() {
        return objects;
    }

    public void setObjects(List<Object> objects) {
        this.objects = objects;
    }
}
