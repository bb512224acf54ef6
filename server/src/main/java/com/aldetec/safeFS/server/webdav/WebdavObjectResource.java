package com.aldetec.safeFS.server.webdav;

import com.aldetec.safeFS.CopyFileContentTask;
import com.aldetec.safeFS.CopyTask;
import com.aldetec.safeFS.MoveTask;
import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeFS.SFSFileRevision;
import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SFSProperty;
import com.aldetec.safeFS.SFSRoot;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeFileSystems;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.jackrabbit.webdav.DavConstants;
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
import org.apache.jackrabbit.webdav.xml.Namespace;
import org.bushe.swing.event.EventBus;

public class WebdavObjectResource extends WebdavResource{

    /**
     * The full set served to clients: the live properties, any stored WebDAV properties, and the
     * lock discovery and supported-lock entries.
     */
    private DavPropertySet properties;
    /**
     * Holds only the standard live properties, copied before the stored WebDAV properties and lock
     * entries are added.
     */
    private DavPropertySet webdavProperties;
    /**
     * Null while this resource stands for a name that does not exist yet; exists() and most other
     * methods branch on it.
     */
    private SFSObject object;
    private SFSObject parentObject;
    private String objectName;
    private boolean isCollection;
    /**
     * Cleared by createObject so the next property read rebuilds the sets for the new object.
     */
    private boolean propertiesInitialized;
    
    public WebdavObjectResource(SFSObject parentObject, String objectName, boolean isCollection, 
            DavResourceLocator locator, DavResourceFactory factory,
            DavSession session, LockManager lockManager){
        super(locator, factory, session, lockManager);
        
        this.parentObject = parentObject;
        this.objectName = objectName;
        this.isCollection = isCollection;
    }
    
    /**
     * Wraps an existing object; parent, name and kind are then read from the object itself.
     */
    public WebdavObjectResource(SFSObject object,  
            DavResourceLocator locator, DavResourceFactory factory,
            DavSession session, LockManager lockManager){
        super(locator, factory, session, lockManager);
        
        this.object = object;
    }

    private void initProperties(){
        if(!propertiesInitialized){
            properties = new DavPropertySet();
            webdavProperties = new DavPropertySet();
            if(object != null){
                properties.add(new DefaultDavProperty(DavPropertyName.DISPLAYNAME, getDisplayName()));
                properties.add(new DefaultDavProperty(DavPropertyName.GETCONTENTLANGUAGE, "en"));
                // The ETag is the timestamp of a file's current revision, or a folder's last-modified
                // time, so it stays the same until the content changes.
                properties.add(new DefaultDavProperty(DavPropertyName.GETETAG, String.valueOf(object instanceof SFSFile
                        ? (((SFSFile)object).getCurrentRevision() == null ? 0L : ((SFSFile)object).getCurrentRevision().getTimestamp())
                        : getModificationTime())));
                properties.add(new DefaultDavProperty(DavPropertyName.SOURCE, ""));
                
                Date creationDate;
                Date lastModified;
                long size;
                
                // The root and a file with no revision yet have no stored dates or size, so the
                // current time and zero are reported.
                if(object instanceof SFSRoot || (object instanceof SFSFile && ((SFSFile)object).getCurrentRevision() == null)){
                    creationDate = new Date();
                    lastModified = new Date();
                    size = 0;
                }else{
                    // Expects each of these SafeFS properties to hold a Long; Date reads it as
                    // milliseconds since the epoch.
                    creationDate = new Date((Long)object.getProperty("SafeFS:CreationDate").getValue());
                    lastModified = new Date((Long)object.getProperty("SafeFS:LastModified").getValue());
                    size = (Long)object.getProperty("SafeFS:Size").getValue();
                }
                
                // The creationdate is an RFC 3339 date-time in UTC, whatever the host OS.
                properties.add(new DefaultDavProperty(DavPropertyName.CREATIONDATE, HttpDateFormat.creationDateFormat().format(creationDate)));
                // An English locale keeps the day and month names fixed whatever the JVM default
                // is; Z writes the offset of the default time zone.
                properties.add(new DefaultDavProperty(DavPropertyName.GETLASTMODIFIED, new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z",
                        Locale.ENGLISH).format(lastModified)));
                properties.add(new DefaultDavProperty(DavPropertyName.GETCONTENTLENGTH, size));

                // Directories are reported as collections and files as plain resources; the
                // content types are these literal words, not MIME types.
                if(object instanceof SFSDirectory){
                    properties.add(new ResourceType(ResourceType.COLLECTION));
                    properties.add(new DefaultDavProperty(DavPropertyName.ISCOLLECTION, true));
                    properties.add(new DefaultDavProperty(DavPropertyName.GETCONTENTTYPE, "directory"));
                }else if(object instanceof SFSFile){
                    properties.add(new ResourceType(ResourceType.DEFAULT_RESOURCE));
                    properties.add(new DefaultDavProperty(DavPropertyName.ISCOLLECTION, false));
                    properties.add(new DefaultDavProperty(DavPropertyName.GETCONTENTTYPE, "file")); 
                }
                
                // Taken before the stored WebDAV properties are added, so this set holds the live
                // properties only.
                webdavProperties.addAll(properties);
                
                // Skipped for a file with no revision, since such a file carries no properties
                // yet.
                if(!(object instanceof SFSFile) || ((SFSFile)object).getCurrentRevision() != null){
                    SFSProperty[] objectProperties = object.getProperties();

                    for(SFSProperty objectProperty : objectProperties){
                        // Only properties stored under a WebdavPropertyName id, as alterProperties
                        // stores them, are exposed; others on the object are not.
                        if(objectProperty.getId() instanceof WebdavPropertyName){
                            WebdavPropertyName name = (WebdavPropertyName)objectProperty.getId();

                            properties.add(new DefaultDavProperty(DavPropertyName.create(name.getName(), 
                                    Namespace.getNamespace(name.getPrefix(), name.getUri())), objectProperty.getValue()));
                        }
                    }
                }
            }
            properties.add(new LockDiscovery(getLock(Type.WRITE, Scope.EXCLUSIVE)));

            SupportedLock supportedLock = new SupportedLock();
            supportedLock.addEntry(Type.WRITE, Scope.EXCLUSIVE);
            properties.add(supportedLock);
            
            propertiesInitialized = true;
        }
    }
    
    /**
     * Does nothing if the object already exists. The parent must be a directory, because it is
     * cast to SFSDirectory. A file made without a body stream gets no revision, and the rest of
     * this class treats that as an empty file.
     */
    public void createObject(InputContext inputContext){
        if(object == null){
            if(isCollection()){
                object = parentObject.getFileSystem().createDirectory((SFSDirectory)parentObject, objectName);
            }else{
                object = parentObject.getFileSystem().createFile((SFSDirectory)parentObject, objectName);
                if(inputContext != null && inputContext.hasStream()){
                    final SFSFileRevision revision = ((SFSFile)object).createRevision();
                    new CopyFileContentTask(inputContext.getInputStream(), revision.getOutputStream(), null, object.getFileSystem(), revision).execute();
                }
            }
            propertiesInitialized = false;
        }
    }
    
    public SFSObject getObject(){
        return object;
    }
    
    @Override
    public boolean exists() {
        return object != null;
    }

    @Override
    public boolean isCollection() {
        if(object == null){
            return isCollection;
        }
        
        return object instanceof SFSDirectory;
    }

    @Override
    public String getDisplayName() {
        if(object == null){
            return objectName;
        }
        
        return object.getName();
    }

    /**
     * Reads the LastModified property, or returns 0 when the object has none.
     */
    @Override
    public long getModificationTime() {
        // A file created without a body has no revision, and so no properties, yet.
        if(object instanceof SFSFile && ((SFSFile)object).getCurrentRevision() == null){
            return DavConstants.UNDEFINED_TIME;
        }

        final SFSProperty property = object.getProperty("SafeFS:LastModified");
        
        if(property == null){
            return 0L;
        }
        
        return (Long)property.getValue();
    }

    /**
     * Directories and a missing output stream write nothing, so only a file body is sent.
     */
    @Override
    public void spool(OutputContext outputContext) throws IOException {
        if(object instanceof SFSFile && outputContext.getOutputStream() != null){
            SFSFileRevision revision = ((SFSFile)object).getCurrentRevision();
            
            // A file created without a body has no revision yet, and its content is empty.
            if(revision == null){
                return;
            }

            try{
                // The revision's stored size is passed to the copy task, and any failure is
                // rethrown as an IOException for the servlet layer.
                new CopyFileContentTask(revision.getInputStream(), outputContext.getOutputStream(), object.getFileSystem(), null, (Long)revision.getProperty("SafeFS:Size").getValue(), null).execute();
            }catch(Exception e){
                throw new IOException(e);
            }
        }
    }

    /**
     * Both getters build the property sets on first use, so the first caller pays for reading the
     * object's properties.
     */
    @Override
    public DavProperty<?> getProperty(DavPropertyName name) {
        initProperties();
        
        return properties.get(name);
    }

    @Override
    public DavPropertySet getProperties() {
        initProperties();
        
        return properties;
    }

    @Override
    public DavPropertyName[] getPropertyNames() {
        return getProperties().getPropertyNames();
    }

    /**
     * Single changes go through alterProperties, so the same lock and existence checks apply.
     */
    @Override
    public void setProperty(DavProperty<?> property) throws DavException {
        alterProperties(Collections.singletonList(property));
    }

    @Override
    public void removeProperty(DavPropertyName propertyName) throws DavException {
        alterProperties(Collections.singletonList(propertyName));
    }

    /**
     * Lock state is checked before existence, so a locked resource answers 423 before a missing
     * one would answer 404. Each change is applied on its own. A failure is recorded against that
     * property name as 500 and does not stop the rest of the list.
     */
    @Override
    public MultiStatusResponse alterProperties(List<? extends PropEntry> changeList) throws DavException {
        if (isLocked(this)) {
            throw new DavException(DavServletResponse.SC_LOCKED);
        }
        
        if(!exists()){
            throw new DavException(DavServletResponse.SC_NOT_FOUND);
        }
        
        initProperties();
        
        MultiStatusResponse response = new MultiStatusResponse(getHref(), null);
        
        // Bulk mode stays on for the whole list; the finally block turns it off even if a change
        // throws.
        object.setPropertyBulkEnabled(true);
        try{
          for (PropEntry p : changeList) {
            if (p instanceof DavPropertyName) {
                final DavPropertyName propertyName = (DavPropertyName) p;
                try{
                    // A name not in the cached set is skipped, and a removal adds a status entry
                    // only when it fails.
                    if(properties.contains(propertyName)){
                        object.removeProperty(new WebdavPropertyName(propertyName));
                        properties.remove(propertyName);
                    }
                }catch(Exception e){
                    response.add(propertyName, DavServletResponse.SC_INTERNAL_SERVER_ERROR);
                } 
            }else if(p instanceof DavProperty){
                final DavProperty property = (DavProperty)p;
                
                try{
                    // Stored on the object under a WebdavPropertyName, which is the id
                    // initProperties looks for when it exposes stored properties.
                    object.setProperty(new WebdavPropertyName(property.getName()), property.getValue());
                    if(!properties.contains(property.getName())){
                        properties.add(property);
                    }
                    response.add(property.getName(), DavServletResponse.SC_OK);
                }catch(Exception e){
                    response.add(property.getName(), DavServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
          }            
        }finally{
            object.setPropertyBulkEnabled(false);
        }

        // Published once after the whole list, even when some entries failed.
        EventBus.publish(new ObjectUpdatedEvent(object));
        
        return response;
    }

    @Override
    public DavResource getCollection() {
        // A member directly under a file system root has a file-system resource as its parent, not
        // an object resource. An existing member knows its parent through its object.
        final SFSObject parent = (object != null) ? object.getParentObject() : parentObject;
        if(parent instanceof SFSRoot){
            // The file system's mount name becomes the single path segment of the parent
            // resource's locator.
            final String fsName = new SafeFSRepository(SafeFileSystems.getMountedFileSystems()).getName(parent.getFileSystem());
            final WebdavLocator locator = new WebdavLocator(getLocator().getPrefix(), "/" + fsName, getLocator().getFactory());

            return new WebdavFSResource(fsName, (SFSRoot)parent, locator, getFactory(), getSession(), getLockManager());
        }
        
        if(object == null){
            if(parentObject == null){
                return null;
            }else{
                String resourcePath;
                try{
                    // The parent path is found by cutting the name's length off the end of the
                    // path, so the trailing slash stays; for example "/fs/dir/new.txt" less
                    // "new.txt" (7 characters) gives "/fs/dir/".
                    resourcePath = getLocator().getResourcePath().substring(0, 
                            getLocator().getResourcePath().length() - objectName.length());
                }catch(Exception e){
                    // Locator failures are rethrown unchecked, because getCollection declares no
                    // checked exception.
                    throw new SafeException(e);
                }
                final WebdavLocator locator = new WebdavLocator(getLocator().getPrefix(), resourcePath, getLocator().getFactory());

                return new WebdavObjectResource(parentObject, locator, getFactory(), getSession(), getLockManager());
            }
        }

        String resourcePath;
        try{
            resourcePath = getLocator().getResourcePath().substring(0, 
                    getLocator().getResourcePath().length() - object.getName().length());
        }catch(Exception e){
            throw new SafeException(e);
        }
        final WebdavLocator locator = new WebdavLocator(getLocator().getPrefix(), resourcePath, getLocator().getFactory());

        return new WebdavObjectResource(object.getParentObject(), locator, getFactory(), getSession(), getLockManager());
    }

    /**
     * Handles PUT and MKCOL aimed at a member of this directory; members that are not object
     * resources are ignored.
     */
    @Override
    public void addMember(DavResource resource, InputContext inputContext) throws DavException {
        if(!exists()){
            // Adding under a missing collection is a conflict, not a not-found.
            throw new DavException(DavServletResponse.SC_CONFLICT);
        }
        
        if(isLocked(this) || isLocked(resource)){
            throw new DavException(DavServletResponse.SC_LOCKED);            
        }

        if(resource instanceof WebdavObjectResource){
            final WebdavObjectResource member = (WebdavObjectResource)resource;

            // Writing to an existing file adds a new revision and keeps the older ones. An
            // existing directory, or a request with no body, only gets the update event.
            if(member.exists()){
                if(inputContext != null && inputContext.hasStream()){
                    if(member.object instanceof SFSFile){
                        final SFSFileRevision revision = ((SFSFile)member.object).createRevision();
                        new CopyFileContentTask(inputContext.getInputStream(), revision.getOutputStream(), null, member.object.getFileSystem(), revision).execute();                        
                    }
                }
                EventBus.publish(new ObjectUpdatedEvent(member.object));
            }else{
                member.createObject(inputContext);
                EventBus.publish(new ObjectUpdatedEvent(member.object.getParentObject()));
            }
        }
    }
    
    /**
     * Lists children by index and leaves out any that are marked deleted; each child gets its own
     * locator under this path.
     */
    @Override
    public DavResourceIterator getMembers() {
        final ArrayList resources = new ArrayList();

        for(int i = 0; i < object.getObjectSize(); i++){
            SFSObject child = object.getObject(i);
            
            if(!child.isDeleted()){
                String resourcePath;
                try{
                    // Avoids a double slash: "/fs/dir/" plus "a.txt" gives "/fs/dir/a.txt", and
                    // "/fs/dir" gets a "/" added first.
                    if(getResourcePath().endsWith("/")){
                        resourcePath = getResourcePath() + child.getName();
                    }else{
                        resourcePath = getResourcePath() + "/" + child.getName();
                    }
                }catch(Exception e){
                    throw new SafeException(e);
                }

                WebdavLocator locator = new WebdavLocator(getLocator().getPrefix(), resourcePath, getLocator().getFactory());

                resources.add(new WebdavObjectResource(child, locator, getFactory(), getSession(), getLockManager()));
            }
        }
        
        return new DavResourceIteratorImpl(resources);
    }

    @Override
    public void removeMember(DavResource member) throws DavException {
        if(!exists() || !member.exists()){
            throw new DavException(DavServletResponse.SC_NOT_FOUND);
        }
        
        if(isLocked(this) || isLocked(member)){
            throw new DavException(DavServletResponse.SC_LOCKED);            
        }
        
        if(member instanceof WebdavObjectResource){
            final WebdavObjectResource resource = (WebdavObjectResource)member;
            if(resource.object == null){
                throw new DavException(DavServletResponse.SC_NOT_FOUND);
            }
            
            // Parent, name and kind are read before the delete, while the object is still set, so
            // isCollection() still reports the real type.
            resource.parentObject = resource.object.getParentObject();
            resource.objectName = resource.object.getName();
            resource.isCollection = resource.isCollection();
            resource.object.delete();
            resource.object = null;

            try{
                // The removed member's own lock is released; it is looked up in the lock manager, as
                // the member is a placeholder now. A lock held by an ancestor is not released there,
                // and that failure is ignored so the delete still counts.
                final ActiveLock lock = getLockManager().getLock(Type.WRITE, Scope.EXCLUSIVE, resource);
                if(lock != null){
                    getLockManager().releaseLock(lock.getToken(), resource);
                }
            }catch(DavException e){
            }
            
            EventBus.publish(new ObjectUpdatedEvent(resource.parentObject));
        }
    }


    /**
     * Only this source's lock is checked; the destination must be an object resource, and its
     * stored parent and name give the new location.
     */
    @Override
    public void move(DavResource destination) throws DavException {
        if(!exists()){
            throw new DavException(DavServletResponse.SC_NOT_FOUND);
        }
        
        if(isLocked(this)){
            throw new DavException(DavServletResponse.SC_LOCKED);
        }
        
        if(destination instanceof WebdavObjectResource){
            final WebdavObjectResource target = (WebdavObjectResource)destination;
            // Taken before the move, since afterwards the object's parent is the destination's.
            final SFSObject sourceParent = object.getParentObject();

            new MoveTask(object, target.parentObject, target.objectName).execute();

            // A rename within one directory publishes once; a move between directories also
            // refreshes the old parent.
            if(sourceParent != target.parentObject){
                EventBus.publish(new ObjectUpdatedEvent(sourceParent));
            }
            EventBus.publish(new ObjectUpdatedEvent(target.parentObject));
        }
    }

    /**
     * Only the destination's lock is checked. The copy goes to the destination's parent under the
     * destination's name.
     */
    @Override
    public void copy(DavResource destination, boolean shallow) throws DavException {
        if(!exists()){
            throw new DavException(DavServletResponse.SC_NOT_FOUND);
        }
        
        if(isLocked(destination)){
            throw new DavException(DavServletResponse.SC_LOCKED);
        }
        
        if(destination instanceof WebdavObjectResource){
            final WebdavObjectResource target = (WebdavObjectResource)destination;
            
            new CopyTask(object, target.parentObject, target.objectName).execute();

            EventBus.publish(new ObjectUpdatedEvent(target.parentObject));
        }
    }

    @Override
    public boolean isLockable(Type type, Scope scope) {
        return Type.WRITE.equals(type) && Scope.EXCLUSIVE.equals(scope);
    }

    @Override
    public boolean hasLock(Type type, Scope scope) {
        return getLock(type, scope) != null;
    }

    /**
     * Returns a lock only for an existing resource and only for an exclusive write request; any
     * other type or scope gives null.
     */
    @Override
    public ActiveLock getLock(Type type, Scope scope) {
        if(exists()){
            if(Type.WRITE.equals(type) && Scope.EXCLUSIVE.equals(scope)){
                return getLockManager().getLock(type, scope, this);
            }else{
                return null;
            }
        }else{
            return null;
        }
    }

    @Override
    public ActiveLock[] getLocks(){
        final ActiveLock writeLock = getLock(Type.WRITE, Scope.EXCLUSIVE);

        return (writeLock != null) ? new ActiveLock[] { writeLock } : new ActiveLock[0];
    } 
    
    /**
     * Refuses any lock type or scope other than exclusive write with 412.
     */
    @Override
    public ActiveLock lock(LockInfo lockInfo) throws DavException {
        if (isLockable(lockInfo.getType(), lockInfo.getScope())) {
            return getLockManager().createLock(lockInfo, this);
        } else {
            throw new DavException(DavServletResponse.SC_PRECONDITION_FAILED, 
                    "Unsupported lock type or scope.");
        }
    }

    /**
     * Fails with 404 if the resource is missing, and with 412 if no matching lock is held on it.
     */
    @Override
    public ActiveLock refreshLock(LockInfo lockInfo, String lockToken)
            throws DavException {
        if(!exists()){
            throw new DavException(DavServletResponse.SC_NOT_FOUND);
        }
        
        final ActiveLock lock = getLock(lockInfo.getType(), lockInfo.getScope());
        
        if (lock == null) {
            throw new DavException(DavServletResponse.SC_PRECONDITION_FAILED, 
                    "No lock with the given type/scope present on resource " + getResourcePath());
        }
        return getLockManager().refreshLock(lockInfo, lockToken, this);
    }

    /**
     * Fails with 412 when there is no lock, and with 423 when the token given does not match the
     * lock's token.
     */
    @Override
    public void unlock(String lockToken) throws DavException {        
        final ActiveLock lock = getLock(Type.WRITE, Scope.EXCLUSIVE);

        if(lock == null){
            throw new DavException(DavServletResponse.SC_PRECONDITION_FAILED);
        }
        
        if(lock.isLockedByToken(lockToken)){
            getLockManager().releaseLock(lockToken, this);
        }else{
            throw new DavException(DavServletResponse.SC_LOCKED);
        }
    }
    
    /**
     * A lock blocks only if this session does not hold its token. For example, if the session
     * holds token T and the lock's token is T, the result is false.
     */
    private boolean isLocked(DavResource res){
        final ActiveLock lock = res.getLock(Type.WRITE, Scope.EXCLUSIVE);
        
        if (lock == null) {
            return false;
        }

        for (String token : getSession().getLockTokens()) {
            if (token.equals(lock.getToken())) {
                return false;
            }
        }
        
        return true;
    }
    
}
