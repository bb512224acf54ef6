package com.aldetec.amazonS3;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;

public class AmazonS3FileName extends AbstractFileName
{
    //
    // Constructors
    //

    public AmazonS3FileName(String scheme, String bucketName, String path, FileType type)
    {
        super(scheme, path, type);

        this.bucketName = bucketName;
    }


    //
    // Fields
    //

    private String bucketName;


    //
    // Properties
    //

    public String getBucketName()
    {
        return bucketName;
    }


    //
    // Public methods
    //

    public FileName createName(String path, FileType type)
    {
        // Names that the VFS base class derives through this method keep the same scheme and
        // bucket.
        return new AmazonS3FileName(getScheme(), bucketName, path, type);
    }


    protected void appendRootUri(StringBuilder buffer, boolean addPassword)
    {
        buffer.append(getScheme());
        buffer.append("://");
        buffer.append(bucketName);
    }
}
