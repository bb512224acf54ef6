package com.aldetec.amazonS3;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileNameParser;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.VfsComponentContext;

public class AmazonS3FileNameParser extends AbstractFileNameParser
{
    //
    // Fields
    //

    private static final AmazonS3FileNameParser INSTANCE = new AmazonS3FileNameParser();


    //
    // Public methods / properties
    //

    public static AmazonS3FileNameParser getInstance()
    {
        return INSTANCE;
    }


    public AmazonS3FileName parseUri(VfsComponentContext context, FileName base, String filename)
        throws FileSystemException
    {
        // Extract the scheme and authority parts
        StringBuilder name = new StringBuilder();
        String scheme = UriParser.extractScheme(filename, name);

        // A name without a scheme is still parsed, defaulting to as3.
        if (scheme == null)
            scheme = "as3";

        // Extract root prefix
        UriParser.canonicalizePath(name, 0, name.length(), this);
        UriParser.fixSeparators(name);
        String bucketName = extractBucketName(filename, name);

        if (bucketName == null)
            throw new FileSystemException("Invalid bucket.");

        // Extract the path
        FileType fileType = UriParser.normalisePath(name);

        String path;

        if (name.length() == 0)
            path = "/";
        else
            path = name.toString();

        return new AmazonS3FileName(scheme, bucketName, path, fileType);
    }


    private String extractBucketName(String uri, StringBuilder name) throws FileSystemException
    {
        String bucketName = null;

        // The bucket is everything after "//" up to the next slash or the end of the name.
        if (name.length() >= 2 && name.charAt(0) == '/' && name.charAt(1) == '/')
        {
            // Look for the name
            final int maxlen = name.length();
            bucketName = "";

            for (int i=2; i<maxlen; i++)
            {
                final char ch = name.charAt(i);

                if (ch == '/')
                    break;

                bucketName += ch;
            }

            if (bucketName.length() > 0)
                name.delete(0, bucketName.length() + 2);
            else
                bucketName = null;
        }

        return bucketName;
    }
}
