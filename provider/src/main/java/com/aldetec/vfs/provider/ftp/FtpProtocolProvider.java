package com.aldetec.vfs.provider.ftp;

import com.aldetec.safeMachine.URLProtocolProvider;

import java.net.URI;

import org.apache.commons.vfs2.FileSystemOptions;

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
        return RANK_MEDIUM;
    }
    
    @Override
    public String toString() {
        return "FTP";
    }
    
    /**
     * Always returns options, even empty ones. Commons VFS 2.0 takes neither a control keep-alive
     * timeout nor a proxy for FTP, so FTP connects directly.
     */
    @Override
    public Object getProtocolOptions(final URI rootURI) {
        return new FileSystemOptions();
    }
}
