/*
 * Value key describing a node by name, last-modified time and an arbitrary object, compared on all
 * three fields with null-safe checks.
 */
package com.aldetec.safeMachine;

public class SafeMachineNodeKey {

    private String nodeName;
    private long nodeLastModified;
    private Object object;

    public SafeMachineNodeKey() {
    }

    public SafeMachineNodeKey(String nodeName, Object object) {
        // Omitting the time stores 0, so such a key never equals one made with a nonzero
        // timestamp.
        this(nodeName, 0, object);
    }

    public SafeMachineNodeKey(String nodeName, long nodeLastModified, Object object) {
        this.nodeName = nodeName;
        this.nodeLastModified = nodeLastModified;
        this.object = object;
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * The setters change the fields that equals and hashCode use, so a key must not be changed
     * while it sits in a hash-based collection.
     */
    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public long getNodeLastModified() {
        return nodeLastModified;
    }

    public void setNodeLastModified(long nodeLastModified) {
        this.nodeLastModified = nodeLastModified;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SafeMachineNodeKey other = (SafeMachineNodeKey) obj;
        if ((this.nodeName == null) ? (other.nodeName != null) : !this.nodeName.equals(other.nodeName)) {
            return false;
        }
        if (this.nodeLastModified != other.nodeLastModified) {
            return false;
        }
        // Objects match when they are the same reference, or when both are non-null and equal; two
        // null objects match.
        if (this.object != other.object && (this.object == null || !this.object.equals(other.object))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + (this.nodeName != null ? this.nodeName.hashCode() : 0);
        // Folds the 64-bit time into an int by XOR of its high and low halves, as Long.hashCode
        // does.
        hash = 59 * hash + (int) (this.nodeLastModified ^ (this.nodeLastModified >>> 32));
        hash = 59 * hash + (this.object != null ? this.object.hashCode() : 0);
        return hash;
    }
}
