package com.aldetec.safeMachine;

import com.aldetec.common.Location;

import java.net.URI;

import org.openide.util.Lookup;

/**
 * A location on a server: its path is the URL that VFS resolves, and its options are the ones
 * the registered URLProtocolProvider of its protocol gives for that URL.
 */
public class URLLocation implements Location {

  private String protocol;
  private String path;

  public URLLocation() {
  }

  public URLLocation(String protocol, String path) {
    this.protocol = protocol;
    this.path = path;
  }

  /**
   * The protocol of the URLProtocolProvider that gives the options, e.g. "FTP".
   */
  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  /**
   * Asked of the protocol provider on every call, so the proxy settings in force are used; null
   * when no provider of the protocol is registered.
   */
  public Object getOptions() {
    for (URLProtocolProvider provider : Lookup.getDefault().lookupAll(URLProtocolProvider.class)) {
      if (provider.getProtocol().equals(protocol)) {
        return provider.getProtocolOptions(URI.create(path));
      }
    }
    return null;
  }
}
