/*
 * Tests downloadFile and extractZipFile by the answers they send to Unity and by the files they
 * leave on disk. The tests use the loopback server and a temporary folder that is removed after
 * each test. Each call gets a success, a failure and a progress tag, and the test awaits a tag
 * before it checks the disk. serve sends each body in two halves with a pause between them, so a
 * progress report can arrive midway and a download stays running long enough to overlap a second
 * one.
 */
package com.dorvitia.yueran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadAndUnzipTest extends UnityCallTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Declares the full length up front and flushes the first half before the 400 ms pause. For a
     * 40-byte body that means 20 bytes, then the pause, then the other 20, so progress reads 20/40
     * = 0.5.
     */
    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                Thread.sleep(400);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // HttpHandler may only throw IOException, so the interrupt is wrapped.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void downloadSavesTheBodyIntoNewFoldersWithProgress() throws Exception {
        // Exactly 40 bytes, which split evenly into two halves.
        byte[] body = "a body of forty bytes, in two halves....".getBytes(StandardCharsets.UTF_8);
        serve("/file", body);
        // Neither new nor folder exists yet, so the download must create its parent folders.
        File saved = new File(temp.getRoot(), "new/folder/file.bin");

        activity.downloadFile(url("/file"), saved.getPath(), "ok", "fail", "progress");

        // A successful download answers with an empty result after the tag.
        assertEquals("ok|", await("ok"));
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        assertTrue(answers().contains("progress|0.5"));
        assertFalse(answers().toString().contains("fail|"));
    }

    @Test
    public void downloadReplacesAnOlderLongerFileWhole() throws Exception {
        serve("/short", "new".getBytes(StandardCharsets.UTF_8));
        File saved = temp.newFile("file.txt");
        // The older file is 24 characters long, so writing "new" over it in place would leave its
        // tail. Only a truncated write gives exactly "new".
        Files.writeString(saved.toPath(), "an older and longer file");

        activity.downloadFile(url("/short"), saved.getPath(), "ok", "fail", "progress");

        await("ok");
        assertEquals("new", Files.readString(saved.toPath()));
    }

    @Test
    public void downloadFailsOnAStatusOtherThan200ABadUrlOrTheSameUrlLoading() throws Exception {
        // No context serves /missing, so the server answers 404 and the failure text carries the
        // status.
        activity.downloadFile(url("/missing"), temp.getRoot() + "/missing", "ok", "fail", "progress");
        assertTrue(await("fail").contains("404"));
        // A string that is no URL must fail on its own tag.
        activity.downloadFile("no url", temp.getRoot() + "/bad", "ok", "bad", "progress");
        await("bad");

        serve("/file", new byte[40]);
        // Both calls start before the first finishes, because the handler pauses 400 ms. The
        // second call, for the same URL, is expected to answer on the failure tag "busy".
        activity.downloadFile(url("/file"), temp.getRoot() + "/first", "done", "busy", "progress");
        activity.downloadFile(url("/file"), temp.getRoot() + "/second", "done", "busy", "progress");
        await("done");
        await("busy");
    }

    @Test
    public void extractZipFileWritesEveryFileUnderDir() throws Exception {
        File zip = temp.newFile("archive.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("top.txt"));
            out.write("top".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("sub/inner.txt"));
            out.write("inner".getBytes(StandardCharsets.UTF_8));
            // An entry whose path climbs out of the target folder; nothing may be written for it
            // outside dir.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("outside".getBytes(StandardCharsets.UTF_8));
        }
        // The target folder does not exist before extraction.
        File dir = new File(temp.getRoot(), "out");

        activity.extractZipFile(zip.getPath(), dir.getPath(), "ok", "fail", "progress");

        assertEquals("ok|", await("ok"));
        assertEquals("top", Files.readString(new File(dir, "top.txt").toPath()));
        assertEquals("inner", Files.readString(new File(dir, "sub/inner.txt").toPath()));
        assertFalse(new File(temp.getRoot(), "outside.txt").exists());
    }

    @Test
    public void extractZipFileReportsAMissingArchiveAsFailureAlone() throws Exception {
        activity.extractZipFile(temp.getRoot() + "/missing.zip", temp.getRoot() + "/out", "ok", "fail", "progress");

        // A missing archive answers the failure tag with an empty result.
        assertEquals("fail|", await("fail"));
        // Gives a late success answer time to arrive, so the check below can show none came.
        Thread.sleep(200);
        assertFalse(answers().contains("ok|"));
    }
}
