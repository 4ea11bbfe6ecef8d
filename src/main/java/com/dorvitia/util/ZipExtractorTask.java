/*
 * Extracts every file entry of a zip archive into a destination directory on a background thread,
 * reporting byte progress and the final outcome to an UnzipProgressListener. The constructor
 * creates the destination directory. unzip first totals the declared uncompressed sizes, then
 * copies each entry through a FileOutputStream subclass whose writes add to a shared counter and
 * publish it. Failures set mFailed and call onFailure from the worker thread, while onSuccess is
 * called on the UI thread only when no failure was recorded.
 */
package com.dorvitia.util;

import android.util.Log;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipExtractorTask extends AsyncTask<Void, Integer, Long> {

    private final String TAG = "ZipExtractorTask";

    private final File mInput;
    private final File mOutput;

    private UnzipProgressListener listener;

    /**
     * Sum of the declared entry sizes, set once before extraction and passed as the total with
     * every progress update.
     */
    private int uncompressedSize = 0;

    private static int BUFFER_SIZE = 8192;

    /**
     * Bytes written across all entries so far; it is not reset per entry, so progress climbs from
     * 0 towards uncompressedSize.
     */
    private int mProgress = 0;

    private boolean mFailed = false;

    public ZipExtractorTask(String source, String destination, UnzipProgressListener listener) {
        super();
        this.mInput = new File(source);
        this.mOutput = new File(destination);
        if (!mOutput.exists()) {
            // A failure here is only logged; extraction is still attempted, and writing the
            // entries can then fail and be reported through onFailure.
            if (!mOutput.mkdirs()) {
                Log.e(TAG, "Failed to make directories:" + mOutput.getAbsolutePath());
            }
        }

        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Long doInBackground(Void... voids) {
        // The extracted byte count reaches onPostExecute, which does not use it.
        return unzip();
    }

    @Override
    protected void onPostExecute(Long aLong) {
        // unzip catches its own errors and returns normally, so a reported failure is remembered.
        if (!mFailed) listener.onSuccess();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the cumulative byte count, and uncompressedSize is widened to long as the
        // total.
        listener.onExtracting(uncompressedSize, values[0]);
    }

    private long unzip() {
        long extractedSize = 0L;
        Enumeration<ZipEntry> entries;
        ZipFile zip = null;
        try {
            zip = new ZipFile(mInput);

            uncompressedSize = (int) getOriginalSize(zip);

            entries = (Enumeration<ZipEntry>) zip.entries();

            // The trailing separator makes the prefix test exact: with the root /data/out, a path
            // under /data/out2 does not match.
            String outputRoot = mOutput.getCanonicalPath() + File.separator;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                // An entry name such as ../x resolves outside the root once made canonical and is
                // skipped without any report.
                File destination = new File(mOutput, entry.getName());
                // 跳过解压到目标目录之外的条目
                if (!destination.getCanonicalPath().startsWith(outputRoot)) {
                    continue;
                }
                // Parent directories are created here because directory entries are skipped and an
                // archive may not list them at all.
                if (!destination.getParentFile().exists()) {
                    destination.getParentFile().mkdirs();
                }
                ProgressReportingOutputStream outStream = new ProgressReportingOutputStream(destination);
                // copy closes the stream it wraps; after a copy error its partial count is still
                // added and the later entries are still extracted.
                extractedSize += copy(zip.getInputStream(entry), outStream);
                outStream.close();
            }
        } catch (ZipException ze) {
            mFailed = true;
            listener.onFailure("\u89e3\u538b\u5931\u8d25:" + ze.toString());
        } catch (IOException e) {
            mFailed = true;
            listener.onFailure("\u89e3\u538b\u5931\u8d25\uff0cIO\u5f02\u5e38:" + e.toString());
        } finally {
            try {
                if (zip != null) zip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return extractedSize;
    }

    private long getOriginalSize(ZipFile file) {
        Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) file.entries();
        long originalSize = 0L;
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // An entry whose size is unknown reports -1 and is left out, so the total can be lower
            // than the bytes actually written.
            if (entry.getSize() >= 0) {
                originalSize += entry.getSize();
            }
        }
        return originalSize;
    }

    private int copy(InputStream input, OutputStream output) {
        int count = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        int n = 0;
        BufferedInputStream bufferedInputStream = new BufferedInputStream(input, BUFFER_SIZE);
        // Both buffers hold 8192 bytes. A full 8192-byte read goes straight to the file and
        // produces one progress update, while smaller reads are gathered until the buffer fills or
        // is flushed.
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(output, BUFFER_SIZE);
        try {
            while (-1 != (n = bufferedInputStream.read(buffer, 0, BUFFER_SIZE))) {
                bufferedOutputStream.write(buffer, 0, n);
                count += n;
            }
            bufferedOutputStream.flush();
        } catch (IOException ie) {
            // The error is reported but not rethrown; copy returns the bytes copied so far and
            // unzip moves on to the next entry.
            mFailed = true;
            listener.onFailure("\u89e3\u538b\u5931\u8d25\uff0c\u5199\u5165\u6587\u4ef6\u5f02\u5e38:" + ie.toString());
        } finally {
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bufferedInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return count;
    }

    private final class ProgressReportingOutputStream extends FileOutputStream {

        public ProgressReportingOutputStream(File file)
                throws FileNotFoundException {
            super(file);
        }

        @Override
        public void write(byte[] buffer, int byteOffset, int byteCount)
                throws IOException {
            super.write(buffer, byteOffset, byteCount);

            // Runs on the worker thread for each chunk that reaches the file; publishProgress
            // queues the running total for onProgressUpdate on the UI thread.
            mProgress += byteCount;
            publishProgress(mProgress);
        }
    }

    public interface UnzipProgressListener {
        void onExtracting(long totalSize, long extractedSize);

        void onSuccess();

        void onFailure(String message);
    }
}
