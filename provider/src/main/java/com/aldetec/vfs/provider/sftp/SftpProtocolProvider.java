package com.aldetec.vfs.provider.sftp;

import com.aldetec.common.ASProxy;
import com.aldetec.common.ASProxySelector;
import com.aldetec.safeMachine.URLProtocolProvider;

import java.net.URI;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

/**
 * The &quot;sftp&quot; SFTP protocol provider.
 */
public class SftpProtocolProvider implements URLProtocolProvider {
    @Override
    public String getProtocol() {
        return "SFTP";
    }
    
    @Override
    public int getDefaultPort() {
        return 22;
    }
    
    @Override
    public int getRank() {
        return RANK_MEDIUM;
    }
    
    @Override
    public String toString() {
        return "SFTP";
    }
    
    @Override
    public Object getProtocolOptions(final URI rootURI) {
        // Returns null when there is no proxy or no proxy host, so callers must handle null
        // options.
        ASProxy proxy = ASProxySelector.getDefault().select(rootURI);
        if (proxy == null) {
            return null;
        }
        
        String proxyHost = proxy.getProxyHost();
        if (proxyHost == null) {
            return null;
        }
        
        FileSystemOptions options = new FileSystemOptions();
        
        // Figure out whether HTTP or SOCKS was set.
        String httpProxyHost = System.getProperty("http.proxyHost");
        // The system properties decide only the proxy type; the host and port come from the
        // selected proxy.
        String httpProxyPort = System.getProperty("http.proxyPort");
        String socksProxyHost = System.getProperty("socksProxyHost");
        String socksProxyPort = System.getProperty("socksProxyPort");
        
        // The only case that it's NOT an HTTP proxy is if the socks properties
        // are set and differ from the http ones.
        if ((socksProxyHost != null) && 
                (socksProxyPort != null) &&
                !(socksProxyHost.equals(httpProxyHost) && 
                socksProxyPort.equals(httpProxyPort))) {   
            // SOCKS5 is chosen when both SOCKS host and port are set and differ in host or port
            // from the HTTP ones; e.g. the same host on ports 1080 and 8080 is SOCKS.
            SftpFileSystemConfigBuilder.getInstance().
                    setProxyType(options, SftpFileSystemConfigBuilder.PROXY_SOCKS5);
        } else {
            SftpFileSystemConfigBuilder.getInstance().
                    setProxyType(options, SftpFileSystemConfigBuilder.PROXY_HTTP);
        }
        
        SftpFileSystemConfigBuilder.getInstance().setProxyHost(options, 
                proxyHost);
        SftpFileSystemConfigBuilder.getInstance().setProxyPort(options, 
                proxy.getProxyPort());
        
        // Commons VFS 2.0 takes no proxy credentials for SFTP, so the proxy is used without them.
        
        return options;
    }
}
