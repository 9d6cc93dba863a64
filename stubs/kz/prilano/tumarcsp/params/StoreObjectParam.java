/* Stand-in for the vendor's key store entry description, enumerated by the GAMMA key stores. */
package kz.prilano.tumarcsp.params;

import java.util.Date;

public class StoreObjectParam {

	public String sn;
	public String dn;
	public Date timeCreate;

	public StoreObjectParam(String sn, String dn, Date timeCreate) {
		this.sn = sn;
		this.dn = dn;
		this.timeCreate = timeCreate;
	}

	public String toString() {
		return "sn=" + sn + "; dn=" + dn + "; timeCreate=" + timeCreate;
	}
}
