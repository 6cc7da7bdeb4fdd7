/*
 * Authorisation realm backed by three ini files: users (name to password), groups (group to a
 * comma list of users) and acl (entry name to a comma list of component names or *). init must run
 * first, since it fills the tables the other methods read. authenticateUser checks the password,
 * then walks the comma-separated ACL names, resolving each "group.X" or "user.X" against the acl
 * entries; the first one that applies to the user decides through checkAccessList.
 * authenticateComputer does the same for "hostname.", "ip_address." and "ip_range." names and
 * reports 1, 0 or -1.
 */
package stec.iws;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

import stec.lang.DString;

public final class FileRealm extends Realm {
    
    private Hashtable users;
    private Hashtable groups;
    /**
     * Snapshot of acl.ini as name/value pairs in Hashtable key order; lookups scan it linearly for
     * an exact name.
     */
    private AclEntry[] acl;

    final class AclEntry {
        String name;
        String value;
    } 
    
    public final void init(Hashtable props) throws Exception {
        super.init(props);
        
        users = Utils.load("./config/users.ini");
        groups = Utils.load("./config/groups.ini");
        Hashtable ht = Utils.load("./config/acl.ini");
        acl = new AclEntry[ht.size()];
        int index = 0;
        Enumeration e = ht.keys();
        while (e.hasMoreElements()) {
            AclEntry entry = new AclEntry();
            entry.name = (String) e.nextElement();
            entry.value = (String) ht.get(entry.name);
            acl[index++] = entry;
        }
    }
    
    /**
     * The first ACL name that resolves for this user decides, and later ones are not tried even if
     * they would grant: for "group.admin, user.bob" with bob in admin, admin's list alone decides.
     */
    public final boolean authenticateUser(String userAcls, String username, String password, String requestingComponent) throws Exception {
        if (!checkUser(username, password))
            return false;
        int acls = DString.dcount(userAcls, ',');
        for (int i = 0; i < acls; i++) {
            // Trimming lets the list contain spaces after commas.
            String item = DString.extract(userAcls, ',', i).trim();
            String accessList = resolveAcl(item, username);
            if (accessList != null)
                return checkAccessList(accessList, requestingComponent);
        }
        return false;
    }

    /**
     * An unknown user fails; otherwise the given password must equal the stored string exactly.
     */
    private final boolean checkUser(String username, String password) {
        Object pwd = users.get(username);
        if (pwd == null)
            return false;
        else if (password.equals(pwd))
            return true;
        else
            return false;
    }

    /**
     * "*" grants any component; other items match the component name ignoring case.
     */
    private final boolean checkAccessList(String acl, String component) {
        int items = DString.dcount(acl, ',');
        for (int i = 0; i < items; i++) {
            String item = DString.extract(acl, ',', i).trim();
            if (item.equals("*"))
                return true;
            else if (item.equalsIgnoreCase(component))
                return true;
        }
        return false;
    }

    /**
     * Splits at the first dot, so "group.admin" gives type group and value admin; a name with no
     * dot makes substring(0, -1) throw StringIndexOutOfBoundsException. The type is compared
     * case-sensitively here.
     */
    private final String resolveAcl(String aclName, String username) throws Exception {
        int dotpos = aclName.indexOf('.');
        String aclType = aclName.substring(0, dotpos);
        String aclValue = aclName.substring(dotpos + 1);

        for (int k = 0, len = acl.length; k < len; k++) {
            AclEntry entry = acl[k];
            if (entry.name.equals(aclName)) {
                if (aclType.equals("group")) {
                    if (checkGroup(aclValue, username))
                        return entry.value;
                }
                else if (aclType.equals("user")) {
                    if (aclValue.equals(username))
                        return entry.value;
                }
                // The scan stops at the first entry with this name even when it does not apply to
                // the user, and the result is then null.
                break;
            }
        }
        
        return null;
    }

    /**
     * Each group member is trimmed and compared to the user exactly; an unknown group returns
     * false.
     */
    public final boolean checkGroup(String group, String user) throws Exception {
        Object o = groups.get(group);
        if (o == null)
            return false;
        String users = (String) o;
        int items = DString.dcount(users, ',');
        for (int i = 0; i < items; i++) {
            if (DString.extract(users, ',', i).trim().equals(user))
                return true;
        }
        return false;
    }

    // 1 = authenticated, 0 = not authenticated, -1 = no matching entry
    public final int authenticateComputer(String computerAcls, String hostname, String ipAddress, String requestingComponent) throws Exception {
        int count = DString.dcount(computerAcls, ',');
        for (int i = 0; i < count; i++) {
            String item = DString.extract(computerAcls, ',', i).trim();
            String accessList = checkACL(item, hostname, ipAddress);
            // The first ACL that matches the host or address decides between 1 and 0; -1 means
            // none matched.
            if (accessList != null) {
                if (checkAccessList(accessList, requestingComponent))
                    return 1;
                else
                    return 0;
            }
        }
        
        return -1;
    }

    /**
     * Returns the entry's value only when the name's condition matches the caller; types compare
     * ignoring case, and an unknown type yields null. For ip_range, checkRange makes the decision.
     */
    public final String checkACL(String aclName, String hostname, String ip_address) throws Exception {
        int dotpos = aclName.indexOf('.');
        String aclType = aclName.substring(0, dotpos);
        String aclValue = aclName.substring(dotpos + 1);
       
        if (aclType.equalsIgnoreCase("hostname")) {
            if (!aclValue.equalsIgnoreCase(hostname))
                return null;
        }
        else if (aclType.equalsIgnoreCase("ip_address")) {
            if (!aclValue.equalsIgnoreCase(ip_address))
                return null;
        }
        else if (aclType.equalsIgnoreCase("ip_range")) {
            if (!checkRange(aclValue, ip_address))
                return null;
        }
        else
            return null;

        // Once the condition passes, the full name must still match an acl.ini entry exactly.
        for (int i = 0, len = acl.length; i < len; i++) {
            AclEntry entry = acl[i];
            if (entry.name.equals(aclName))
                return entry.value;
        }
        
        return null;
    }

    /**
     * Wraps the name without checking that the user exists.
     */
    public final Principal getPrincipal(String user) {
        return new PrincipalImpl(user);
    }

}
