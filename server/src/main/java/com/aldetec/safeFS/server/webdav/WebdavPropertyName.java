package com.aldetec.safeFS.server.webdav;

import java.io.Serializable;

import org.apache.jackrabbit.webdav.property.DavPropertyName;

/**
 * Id of a client-set WebDAV property stored on a SafeFS object. A bean, as stored ids are written
 * with XMLEncoder; equal by name and namespace URI, as WebDAV property names are.
 */
public class WebdavPropertyName implements Serializable {
    private String name;
    private String prefix;
    private String uri;

    public WebdavPropertyName() {
    }

    public WebdavPropertyName(DavPropertyName propertyName) {
        this.name = propertyName.getName();
        this.prefix = propertyName.getNamespace().getPrefix();
        this.uri = propertyName.getNamespace().getURI();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WebdavPropertyName) {
            WebdavPropertyName other = (WebdavPropertyName) obj;
            // String.valueOf maps a null name or uri to "null", so two ids with a null field still
            // compare equal. The prefix is left out because one namespace URI may be bound to
            // different prefixes.
            return String.valueOf(name).equals(String.valueOf(other.name)) && String.valueOf(uri).equals(String.valueOf(other.uri));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal ids hash alike; the prefix must stay out of
        // both.
        return String.valueOf(name).hashCode() * 31 + String.valueOf(uri).hashCode();
    }
}
