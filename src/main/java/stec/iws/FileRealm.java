package stec.iws;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

import stec.lang.DString;

public final class FileRealm extends Realm {
    
    private Hashtable users;
    private Hashtable groups;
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
    
    public final boolean authenticateUser(String ulg_acl, String username, String password, String requestingComponent) throws Exception {
        if (!checkUser(username, password))
            return false;
        int acls = DString.dcount(ulg_acl, ',');
        for (int i = 0; i < acls; i++) {
            String item = DString.extract(ulg_acl, ',', i).trim();
            String heirAcl = resolveAcl(item, username);
            if (heirAcl != null)
                return checkAccessList(heirAcl, requestingComponent);
        }
        return false;
    }

    private final boolean checkUser(String username, String password) {
        Object pwd = users.get(username);
        if (pwd == null)
            return false;
        else if (password.equals((String) pwd))
            return true;
        else
            return false;
    }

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

    private final String resolveAcl(String heir, String username) throws Exception {
        int dotpos = heir.indexOf('.');
        String heirType = heir.substring(0, dotpos);
        String heirValue = heir.substring(dotpos + 1);

        for (int k = 0, len = acl.length; k < len; k++) {
            AclEntry entry = acl[k];
            if (entry.name.equals(heir)) {
                if (heirType.equals("group")) {
                    if (checkGroup(heirValue, username))
                        return entry.value;
                }
                else if (heirType.equals("user")) {
                    if (heirValue.equals(username))
                        return entry.value;
                }
                break;
            }
        }
        
        return null;
    }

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
    public final int authenticateComputer(String hcNames, String hostname, String ipAddress, String requestingComponent) throws Exception {
        int hcns = DString.dcount(hcNames, ',');
        for (int i = 0; i < hcns; i++) {
            String item = DString.extract(hcNames, ',', i).trim();
            String heirAcl = checkACL(item, hostname, ipAddress);
            if (heirAcl != null) {
                if (checkAccessList(heirAcl, requestingComponent))
                    return 1;
                else
                    return 0;
            }
        }
        
        return -1;
    }

    public final String checkACL(String heir, String hostname, String ip_address) throws Exception {
        int dotpos = heir.indexOf('.');
        String heirType = heir.substring(0, dotpos);
        String heirValue = heir.substring(dotpos + 1);
       
        if (heirType.equalsIgnoreCase("hostname")) {
            if (!heirValue.equalsIgnoreCase(hostname))
                return null;
        }
        else if (heirType.equalsIgnoreCase("ip_address")) {
            if (!heirValue.equalsIgnoreCase(ip_address))
                return null;
        }
        else if (heirType.equalsIgnoreCase("ip_range")) {
            if (!checkRange(heirValue, ip_address))
                return null;
        }
        else
            return null;

        for (int i = 0, len = acl.length; i < len; i++) {
            AclEntry entry = acl[i];
            if (entry.name.equals(heir))
                return entry.value;
        }
        
        return null;
    }

    public final Principal getPrincipal(String user) {
        return new PrincipalImpl(user);
    }

}
