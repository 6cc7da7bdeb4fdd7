/*
 * Defines the abstract contract an authentication scheme fills in to decide user access, computer
 * access, group membership and the Principal for a user name, with init receiving the
 * configuration table and destroy releasing resources. It also offers a static IP range check,
 * checkRange, that needs no realm instance and so can be shared by any subclass.
 */
package stec.iws;

import java.security.Principal;
import java.util.Hashtable;

import stec.lang.DString;

/**
 * A Realm connects the web server to an authentication schema.
 */
public abstract class Realm {
    /**
     * Holds the table passed to init and is null until init runs; classes in this package read
     * their settings from it.
     */
    Hashtable params;
    
    /**
     * Initialize the Realm once.
     */
    public void init(Hashtable params) throws Exception {
        // The caller's table is kept as the same object, so later changes to it stay visible here.
        this.params = params;
    }

    /** Clean up resources used by the realm. */
    public void destroy() {
    }

    /**
     * @return true if the server should allow user access
     */
    public abstract boolean authenticateUser(
	String userAcls, String userName, String password, 
	String requestingComponent
    ) throws Exception;

    public abstract int authenticateComputer(
	String computerAcls, String hostName, 
	String ipAddress, String requestingComponent
    ) throws Exception;

    /**
     * @return true if the user is a member of the group
     */
    public abstract boolean checkGroup(String groupName, String userName)
	throws Exception;

    public abstract Principal getPrincipal(String userName);

    /**
     * Checks to see if an IP address is in an expected range.  The range is
     * either a dotted pattern where "*" matches any component, or two
     * addresses separated by '-'.
     */
    public static boolean checkRange(String range, String remoteAddr)
	throws Exception {
	int i;
	String tmp;
	long rangeLow;
	long rangeHigh
;
	long remoteAddrLong;
	
	if (range.indexOf('-') == -1) {
	    String rangeComponent;
	    int remoteAddrCount = DString.dcount(remoteAddr, '.');
	    int wildcardCount = DString.dcount(range, '.');

	    if (wildcardCount != remoteAddrCount) { 
		return false;
	    }

	    for (i = 0 ; i < remoteAddrCount ; i ++) {
		rangeComponent = DString.extract(range, '.', i);
		// A "*" component accepts any value in that position without comparing it.
		if (rangeComponent.equals("*")) {
		    continue;
		}

		tmp = DString.extract(remoteAddr, '.', i);
		// Components are compared as text, so "010" in the pattern does not match "10" in the
		// address.
		if (!tmp.equals(rangeComponent)) {
		    return false;
		}
	    }
	}
	else {
	    // Each address is packed into a long, one octet per byte, so the
	    // range check becomes a plain numeric comparison.
	    rangeLow = 0;
	    
	    // The text before the first '-' is the low end and is trimmed, so spaces around the '-'
	    // are allowed.
	    tmp = DString.extract(range, '-', 0).trim();

	    try {
		rangeLow += (long) Integer.parseInt(DString.extract(tmp, '.', 0)) 
		    << 24;
	    } catch (NumberFormatException e) {
		// A non-numeric component throws an Exception whose localized message names the whole
		// range.
		throw new Exception(iws.localStrings.getLocalString(
		    "err.invalid_range", range));
	    }
		
	    try {
		rangeLow += (long) Integer.parseInt(DString.extract(tmp, '.', 1)) 
		    << 16;
	    } catch (NumberFormatException e) {
		throw new Exception(iws.localStrings.getLocalString(
		    "err.invalid_range", range));
	    }
	    try {
		rangeLow += (long) Integer.parseInt(DString.extract(tmp, '.', 2)) 
		    << 8;
	    } catch (NumberFormatException e) {
		throw new Exception(iws.localStrings.getLocalString(
		    "err.invalid_range", range));
	    }
	    try {
		// The last octet takes the lowest byte, so it needs no shift.
		rangeLow += Integer.parseInt(DString.extract(tmp, '.', 3));
	    } catch (NumberFormatException e) {
		throw new Exception(iws.localStrings.getLocalString(
		    "err.invalid_range", range));
	    }

	    rangeHigh
 = 0;
	    
	    tmp = DString.extract(range, '-', 1).trim();
	    try {
		rangeHigh
 += (long) Integer.parseInt(DString.extract(tmp, '.', 0))
		    << 24;
	    } catch (NumberFormatException e) {
		throw new Exception(iws.localStrings.getLocalString(
		    "err.invalid_range", range));
	    }
	    try {
		rangeHigh
 += (long) Integer.parseInt(DString.extract(tmp, '.', 1))
		    << 16;
	    } catch (NumberFormatException e) {
		throw new Exception(iws.localStrings.getLocalString(
		    "err.invalid_range", range));
	    }
	    try {
		rangeHigh
 += (long) Integer.parseInt(DString.extract(tmp, '.', 2)) 
		    << 8;
	    } catch (NumberFormatException e) {
		throw new Exception(iws.localStrings.getLocalString(
		    "err.invalid_range", range));
	    }
	    try {
		rangeHigh
 += Integer.parseInt(DString.extract(tmp, '.', 3));
	    } catch (NumberFormatException e) {
		throw new Exception(iws.localStrings.getLocalString(
		    "err.invalid_range", range));
	    }

	    if (rangeLow > rangeHigh
) {
		throw new Exception(iws.localStrings.getLocalString(
		    "err.invalid_range", range));
	    }

	    // The remote address is packed the same way; a parse failure is reported as a bad IP
	    // address, not a bad range.
	    remoteAddrLong = 0;
	    try {
		remoteAddrLong += 
		    (long) Integer.parseInt(DString.extract(remoteAddr, '.', 0)) 
		    << 24;
	    } catch (NumberFormatException e) {
		throw new Exception(iws.localStrings.getLocalString(
		    "err.invalid_ip_address", remoteAddr));
	    }
	    try {
		remoteAddrLong += 
		    (long) Integer.parseInt(DString.extract(remoteAddr, '.', 1)) 
		    << 16;
	    } catch (NumberFormatException e) {
		throw new Exception(iws.localStrings.getLocalString(
		    "err.invalid_ip_address", remoteAddr));
	    }

	    try {
		remoteAddrLong += 
		    (long) Integer.parseInt(DString.extract(remoteAddr, '.', 2)) 
		    << 8;
	    } catch (NumberFormatException e) {
		throw new Exception(iws.localStrings.getLocalString(
		    "err.invalid_ip_address", remoteAddr));
	    }

	    try {
		remoteAddrLong +=
		    Integer.parseInt(DString.extract(remoteAddr, '.', 3));
	    } catch (NumberFormatException e) {
		throw new Exception(iws.localStrings.getLocalString(
		    "err.invalid_ip_address", remoteAddr));
	    }
	    if (remoteAddrLong < rangeLow || 
		remoteAddrLong > rangeHigh
) {
		return false;
	    }
	    
	}
	
	// Reached when every pattern component matched or the packed address lies inside the bounds.
	return true;
    }
}
