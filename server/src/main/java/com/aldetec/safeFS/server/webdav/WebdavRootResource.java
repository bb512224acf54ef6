/*
 * Presents a fixed, read-only WebDAV collection at "/" whose members are the safe file systems
 * mounted at the moment of each listing. The property set is built on first property access and
 * cached for the life of the instance. getMembers wraps each mounted file system in a
 * WebdavFSResource, named through a SafeFSRepository and placed under this resource's path. Every
 * operation that would change the root throws a DavException with status 405, including property
 * edits, adding or removing members, move, copy, lock, refresh and unlock, and the lock queries
 * report no locks.
 */
package com.aldetec.safeFS.server.webdav;

import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.SafeFileSystems;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.DavResourceFactory;
import org.apache.jackrabbit.webdav.DavResourceIterator;
import org.apache.jackrabbit.webdav.DavResourceIteratorImpl;
import org.apache.jackrabbit.webdav.DavResourceLocator;
import org.apache.jackrabbit.webdav.DavServletResponse;
import org.apache.jackrabbit.webdav.DavSession;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.io.InputContext;
import org.apache.jackrabbit.webdav.io.OutputContext;
import org.apache.jackrabbit.webdav.lock.ActiveLock;
import org.apache.jackrabbit.webdav.lock.LockDiscovery;
import org.apache.jackrabbit.webdav.lock.LockInfo;
import org.apache.jackrabbit.webdav.lock.LockManager;
import org.apache.jackrabbit.webdav.lock.Scope;
import org.apache.jackrabbit.webdav.lock.SupportedLock;
import org.apache.jackrabbit.webdav.lock.Type;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.apache.jackrabbit.webdav.property.PropEntry;
import org.apache.jackrabbit.webdav.property.ResourceType;
import org.apache.jackrabbit.webdav.util.HttpDateFormat;

/**
 * Represents the webdav root resource.
 * 
 */
public class WebdavRootResource extends WebdavResource {

	/**
	 * Cached property set, null until initProperties first runs.
	 */
	private DavPropertySet properties;
	/**
	 * Set only after every property has been added, so later calls reuse the same set and
	 * timestamps.
	 */
	private boolean propertiesInitialized;

	public WebdavRootResource(DavResourceLocator locator,
			DavResourceFactory factory, DavSession session,
			LockManager lockManager) {
		super(locator, factory, session, lockManager);
	}

	/**
	 * Each property getter calls this first, so the creation date, last-modified value and etag
	 * all come from the first access on this instance, not from later requests.
	 */
	private void initProperties() {
		if (!propertiesInitialized) {
			properties = new DavPropertySet();

			properties.add(new DefaultDavProperty<String>(DavPropertyName.DISPLAYNAME,
					getDisplayName()));
			properties.add(new DefaultDavProperty<String>(DavPropertyName.GETCONTENTLANGUAGE, "en"));
			// The etag follows the mounted file systems, so it stays the same until one is mounted or
			// unmounted.
			properties.add(new DefaultDavProperty<String>(DavPropertyName.GETETAG, String.valueOf(Arrays.hashCode(SafeFileSystems.getMountedFileSystems()))));
			// The source property is present but carries an empty value.
			properties.add(new DefaultDavProperty<String>(DavPropertyName.SOURCE, ""));
			properties.add(new ResourceType(ResourceType.COLLECTION));
			properties.add(new DefaultDavProperty<Boolean>(DavPropertyName.ISCOLLECTION, true));
			// The creation date is an RFC 3339 date-time in UTC, whatever the host OS.
			properties.add(new DefaultDavProperty<String>(DavPropertyName.CREATIONDATE, HttpDateFormat.creationDateFormat().format(new Date())));
			properties.add(new DefaultDavProperty<String>(DavPropertyName.GETCONTENTTYPE, "directory"));
			properties.add(new DefaultDavProperty<String>(DavPropertyName.GETCONTENTLENGTH, "0"));

			// The pattern uses English day and month names whatever the default locale, with the
			// JVM's default time zone written as a numeric offset.
			SimpleDateFormat formatDate = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
			properties.add(new DefaultDavProperty<String>(DavPropertyName.GETLASTMODIFIED, formatDate.format(new Date())));

			// lock

			properties.add(new LockDiscovery(getLock(Type.WRITE, Scope.EXCLUSIVE)));

			// Advertises exclusive write as the one supported lock entry.
			SupportedLock supportedLock = new SupportedLock();
	        supportedLock.addEntry(Type.WRITE, Scope.EXCLUSIVE);
	
	        properties.add(supportedLock);
	        
	        // Custom boolean "isroot" property, true here, so clients can tell the root apart from
	        // file system collections.
	        properties.add(new DefaultDavProperty<Boolean>(DavPropertyName.create("isroot"), true));
	        
	        propertiesInitialized = true;

		}
	}

	/**
	 * Always present, so the servlet's precondition check for this resource comes down to matching
	 * the If header.
	 */
	public boolean exists() {
		return true;
	}

	public boolean isCollection() {
		return true;
	}

	public String getDisplayName() {
		return "/";
	}

		
	/**
	 * Reports zero as the modification time instead of a real timestamp.
	 */
	public long getModificationTime() {
		return 0L;
	}


	/**
	 * Writes nothing to the output context.
	 */
	public void spool(OutputContext outputContext) throws IOException {
	}

	public DavPropertyName[] getPropertyNames() {
		initProperties();
		return properties.getPropertyNames();
	}

	public DavProperty<?> getProperty(DavPropertyName propertyName) {
		initProperties();
		return properties.get(propertyName);
	}

	public DavPropertySet getProperties() {
		initProperties();
		return properties;
	}

	public void setProperty(DavProperty<?> property) throws DavException {
        throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public void removeProperty(DavPropertyName propertyName) throws DavException {
        throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public MultiStatusResponse alterProperties(List<? extends PropEntry> changeList)
			throws DavException {
        throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * The root has no parent collection.
	 */
	public DavResource getCollection() {
		return null;
	}

	public void addMember(DavResource resource, InputContext inputContext)
			throws DavException {
        throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * Reads the mounted file systems on every call, so the listing follows mounts and unmounts
	 * without any cache.
	 */
	public DavResourceIterator getMembers() {
	    ArrayList<DavResource> resources = new ArrayList<DavResource>();
	    
	    SafeFileSystem[] fileSystems = SafeFileSystems.getMountedFileSystems();
	    // The repository is built from the same array being iterated, so names are resolved within
	    // exactly this set of file systems.
	    SafeFSRepository repository = new SafeFSRepository(fileSystems);
	    
	    for (SafeFileSystem fs:fileSystems) {
	    	String name = repository.getName(fs);
	    	String resourcePath;
	    	// Avoids a doubled slash: with name "vault", resource path "/" gives "/vault" and
	    	// "/dav" gives "/dav/vault".
	    	if (getResourcePath().endsWith("/")) resourcePath = getResourcePath()+name;
	    	else resourcePath = getResourcePath()+"/"+name;
	    	// The member locator keeps this locator's prefix and locator factory, changing only
	    	// the resource path.
	    	WebdavLocator resourceLocator = new WebdavLocator(getLocator().getPrefix(), resourcePath, getLocator().getFactory());
	    	// Each member starts at its file system's root and shares this resource's factory,
	    	// session and lock manager.
	    	resources.add(new WebdavFSResource(name, fs.getRoot(), resourceLocator, getFactory(), getSession(), getLockManager()));
	    }
	    
	    return new DavResourceIteratorImpl(resources);
	}

	public void removeMember(DavResource member) throws DavException {
        throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public void move(DavResource destination) throws DavException {
        throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public void copy(DavResource destination, boolean shallow) throws DavException {
        throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * The root is never lockable, and the lock queries below report no lock.
	 */
	public boolean isLockable(Type type, Scope scope) {
		return false;
	}

	public boolean hasLock(Type type, Scope scope) {
		return false;
	}

	public ActiveLock getLock(Type type, Scope scope) {
		return null;
	}

	public ActiveLock[] getLocks() {
		return null;
	}

	public ActiveLock lock(LockInfo reqLockInfo) throws DavException {
        throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public ActiveLock refreshLock(LockInfo reqLockInfo, String lockToken)
			throws DavException {
        throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public void unlock(String lockToken) throws DavException {
        throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
	}


}
