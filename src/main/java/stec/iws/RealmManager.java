package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class handles the creation, deletion, and maintenance of Realm 
 * instances.  The first time a Realm is needed, it is created from the 
 * configured class name and then cached.
 */
public final class RealmManager {
    /** 
     * Realm cache.  Maps Realm names to Realm objects, not Realm classes. 
     */
    protected static Hashtable loadedRealms = new Hashtable();

    /**
     * Retrieve a Realm, possibly creating it if it isn't already in the cache.
     * @param realmName Name of a Realm to load or create
     * @return A Realm, cached if possible, otherwise newly created; null if
     * no Realm with that name is configured
     */
    public static final Realm loadRealm(String realmName) throws Exception {
	Realm newRealm;
	String realmClassName;
	Hashtable realmParams;
	int queryOffset;

	// Lookup, creation and init run under one lock, so concurrent first requests for a name create
	// one instance. If init throws, nothing is cached and the next call tries again.
	synchronized (loadedRealms) {
	    if ((newRealm = (Realm)loadedRealms.get(realmName)) != null) {
		return newRealm;
	    }
	    if ((realmClassName = (String)iws.realms.get(realmName)) 
		== null) {
		return null;
	    }

	    // The configured value may carry parameters after the first '?': "MyRealm?a=1" loads class
	    // MyRealm with parameters parsed from "a=1".
	    queryOffset = realmClassName.indexOf('?');
	    if (queryOffset == -1) {
		realmParams = new Hashtable();
	    }
	    else {
		realmParams = Utils.parseParameters(
		    realmClassName.substring(queryOffset + 1)
		);
		realmClassName = realmClassName.substring(0, queryOffset);
	    }
	    newRealm = (Realm)Class.forName(realmClassName).newInstance();
	    newRealm.init(realmParams);
	
	    // Keyed by realm name, so two names configured with the same class get separate instances.
	    loadedRealms.put(realmName, newRealm);
	    return newRealm;
	}
    }

    /**
     * Unload a realm from the cache.
     */
    public static final void unloadRealm(String realmName) throws Exception {
	// Removal comes before destroy, so a later loadRealm builds a fresh instance; an unknown name
	// is ignored.
	Realm realm = (Realm)loadedRealms.remove(realmName);
	if (realm == null) {
	    return;
	}
	realm.destroy();
    }

    /** Is a realm with this name loaded? */
    public static final boolean isRealmLoaded(String realmName) {
	return loadedRealms.containsKey(realmName);
    }

    /** Destroys all loaded Realms */
    protected static final void unloadAll() {
	Enumeration en;

	if (loadedRealms == null) { 
	    return;
	}

	synchronized (loadedRealms) {
	    for (en = loadedRealms.elements() ; en.hasMoreElements() ; ) {
		// A failing destroy is logged so the remaining realms are still destroyed.
		try {
		    ((Realm)en.nextElement()).destroy();
		}
		catch (Exception e) {
		    iws.logger.log(e);
		}
	    }
	    // a destroyed realm is loaded afresh the next time
	    loadedRealms.clear();
	}
    }

    /** 
     * Given an arbitrary resource path, find the longest resource path prefix
     * for which we define a resource as the key, and return it.
     * @param resourcePath Arbitrary resource path
     * @return The longest prefix of resourcePath that corresponds to a 
     * resource definition, or null if no such definition exists.
     */
    protected static final String findResourcePrefix(String resourcePath) {
	// Each level is tried with and without its trailing slash: "/a/b/c" tries "/a/b/c", "/a/b/",
	// "/a/b", "/a/", "/a", "/" and "" before returning null.
	while (iws.resources.get(resourcePath) == null) {
	    if (resourcePath.endsWith("/")) {
		resourcePath = 
		    resourcePath.substring(0, resourcePath.length() - 1);
		continue;
	    }
	    int pos = resourcePath.lastIndexOf('/');
	    if (pos == -1) {
		return null;
	    }
	    resourcePath = resourcePath.substring(0, pos + 1);
	}
	return resourcePath;
    }

    /**
     * By climbing the resource tree, find the resource descriptor string for
     * a given resource name
     * @param resourceName Name of a resource
     * @return The resource descriptor, or null if none is found
     */
    protected static final String lookupResource(String resourceName) {
	String resourceString;
	
	// Walks up the same way as findResourcePrefix, but returns the descriptor rather than the
	// matched key.
	while ((resourceString = 
	    (String)iws.resources.get(resourceName)) == null) {
	    if (resourceName.endsWith("/")) {
		resourceName = 
		    resourceName.substring(0, resourceName.length() - 1);
		continue;
	    }
	    int endSlash = resourceName.lastIndexOf('/');
	    if (endSlash == -1) {
		return null;
	    }
	    resourceName = resourceName.substring(0, endSlash + 1);
	}
	return resourceString;
    }
}
