package com.aldetec.vfs.provider.ftp;

import com.aldetec.common.ASProxy;
import com.aldetec.common.ASProxySelector;
import com.aldetec.safeMachine.URLProtocolProvider;

import java.net.URI;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;

/**
 * The &quot;ftp&quot; FTP protocol provider.
 */
public class FtpProtocolProvider implements URLProtocolProvider {
    @Override
    public String getProtocol() {
        return "FTP";
    }
    
    @Override
    public int getDefaultPort() {
        return 21;
    }
    
    @Override
    public int getRank() {
        return 2;
    }
    
    @Override
    public String toString() {
        return "FTP";
    }
    
    /**
     * Always returns options, even without a proxy, so the keep-alive timeout is applied to every
     * FTP connection.
     */
    @Override
    public Object getProtocolOptions(final URI rootURI) {
        FileSystemOptions options = new FileSystemOptions();

        // control keep alive timeout in seconds - 1min
        FtpFileSystemConfigBuilder.getInstance().
                setControlKeepAliveTimeout(options, 60L);
        
        ASProxy proxy = ASProxySelector.getDefault().select(rootURI);
        // Only the proxy credentials are set here; the proxy host and port are not passed to the
        // FTP options.
        if (proxy != null) {
            String proxyHost = proxy.getProxyHost();
            if (proxyHost != null) {
                String proxyUsername = proxy.getAuthenticationUsername();
                // With no username the proxy is used without an authenticator.
                if (proxyUsername != null) {
                    // The domain is null; the password is converted from its stored form to a
                    // String.
                    StaticUserAuthenticator authenticator = 
                            new StaticUserAuthenticator(null, 
                            proxy.getAuthenticationUsername(),
                            UserAuthenticatorUtils.toString(
                            proxy.getAuthenticationPassword()));
                
                    FtpFileSystemConfigBuilder.getInstance().
                            setProxyAuthenticator(options, authenticator);
                }
            }
        }
                
        return options;
    }
}
