/*
 * Output stream that writes to a temporary file and, in onClose, uploads that file to a bucket key
 * with a TransferManager running on the stream's own two-thread pool. Progress is split in two:
 * writing the file fills the first half, and the upload fills the second. cancel stops the pool
 * and flags the stream so that onClose skips the upload or silences its failure. onClose deletes
 * the temporary file and shuts the pool down on every path.
 */
package com.aldetec.amazonS3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.aldetec.common.ProgressMonitorOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class AmazonS3OutputStream extends ProgressMonitorOutputStream
{
    //
    // Constructors
    //

    public AmazonS3OutputStream(AmazonS3 s3, String bucketName, String path,
        File tempFile) throws IOException
    {
        // Two steps: writing the temporary file fills the first half of the progress, and the
        // upload listener maps S3 progress onto the second half.
        super(new FileOutputStream(tempFile), 2);

        this.s3 = s3;
        this.bucketName = bucketName;
        this.path = path;
        this.tempFile = tempFile;

        ThreadFactory threadFactory = new ThreadFactory()
       {
            // Counts from 1 so each worker of this stream gets a distinct name.
            private int threadCount = 1;

            public Thread newThread(Runnable r)
            {
                Thread thread = new Thread(r);
                thread.setName("s3-transfer-manager-worker-" + threadCount++);
                return thread;
            }
        };

        // The pool is created for each stream and handed to the TransferManager in onClose.
        threadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(2, threadFactory);
    }


    //
    // Fields
    //

    private ThreadPoolExecutor threadPool;
    private Upload upload;
    private AmazonS3 s3;
    private String bucketName;
    private String path;
    private File tempFile;
    private boolean canceled;


    //
    // Public methods
    //

    public void cancel()
    {
        super.cancel();
        // shutdownNow interrupts running upload workers and drops queued transfer tasks.
        threadPool.shutdownNow();
        canceled = true;
    }


    protected void onClose() throws IOException
    {
        ProgressListener progressListener = new ProgressListener()
        {
            private double progress;

            public void progressChanged(ProgressEvent progressEvent)
            {
                if (upload == null)
                    return;

                // The percentage comes from the whole upload rather than the event; for example,
                // 40 percent becomes 0.5 + 0.4 / 2 = 0.7.
                double p = upload.getProgress().getPercentTransfered();

                // only report increasing upload progress, mapped to the second half
                if (p > progress && p <= 100)
                {
                    setProgress(0.5 + p / 100 / 2);
                    progress = p;
                }
            }
        };

        try
        {
            // A stream canceled before close skips the upload, though the finally block still
            // removes the temporary file.
            if (canceled)
                return;

            TransferManager transferManager = new TransferManager(s3, threadPool);
            upload = transferManager.upload(bucketName, path, tempFile);
            upload.addProgressListener(progressListener);

            // An interrupt keeps the thread's flag, stops the upload workers as cancel() does and
            // fails the close; the temp file is still deleted below.
            try { upload.waitForUploadResult(); }
            catch(InterruptedException ex) { Thread.currentThread().interrupt(); threadPool.shutdownNow(); throw ex; }
        }
        catch(Exception ex)
        {
            // Once the stream is canceled, failures from the interrupted upload are swallowed
            // instead of surfacing as an IOException.
            if (canceled)
                return;

            throw new IOException(ex);
        }
        finally
        {
            try { tempFile.delete(); } catch(Exception ex) { }

            // shutdown accepts no new tasks; after a cancel the pool has already been stopped.
            try { threadPool.shutdown(); } catch(Exception ex) { }
        }
    }
}
