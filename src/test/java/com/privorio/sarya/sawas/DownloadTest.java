/*
 * Runs real downloads through FileDownloader against a local HttpServer, with external storage
 * mounted on a temporary folder. It checks statuses, broadcasts and files for a success, an
 * existing file, HTML and HTTP errors, a cancel and deletes.
 */
package com.privorio.sarya.sawas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Downloads from a server on 127.0.0.1 that answers /page.html as text/html, /missing.mp3 with 404,
 * /slow.mp3 with a first part only until the test ends, and anything else as audio.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	private final ServiceHost host = new ServiceHost();
	private final CountDownLatch end = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		// Storage is mounted before the service starts, so generated paths fall under this folder.
		ServiceHost.mount(storage.getRoot());
		// Port 0 lets the system choose a free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// A length of 0 makes the body chunked and of unknown length, so the client reads
			// until the handler closes it.
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, 0);
			try ( OutputStream out = exchange.getResponseBody() ) {
				out.write(AUDIO);
				out.flush();
				// Keeps the /slow.mp3 response open after the first bytes, so the client blocks in
				// read until the latch opens or 10 seconds pass.
				if ( path.equals("/slow.mp3") ) end.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// A thread pool lets other requests be served while a /slow.mp3 handler waits.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host.run("START");
	}

	@After
	public void stop() {
		// Opens the latch first, so a waiting handler finishes before the server stops.
		end.countDown();
		server.stop(0);
	}

	@Test
	public void downloadEndsWithTheServedBytesOnStorage() throws Exception {
		List<DownloadStatus> heard = new ArrayList<>();
		host.service().setListener((fromUrl, status) -> heard.add(status));
		host.run("DOWNLOAD FROM_URI=" + base + "/a.mp3 AUTOPLAY=true");
		// Each change reaches the listener once: QUEUED at the start, DOWNLOADING when the headers
		// pass the checks, and DOWNLOADED at the end.
		assertEquals(Arrays.asList(DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING, DownloadStatus.DOWNLOADED), heard);
		Intent downloaded = host.sent("AudioCache.broadcast.DOWNLOADED").get(0);
		assertTrue(downloaded.getBooleanExtra("com.privorio.sarya.sawas.extra.AUTOPLAY", false));
		File file = new File(downloaded.getStringExtra("com.privorio.sarya.sawas.extra.TO_PATH"));
		// generatePath joins getFolder and a random name, and getFolder is AudioCache under
		// external storage, so the grandparent is the mounted root.
		assertEquals(storage.getRoot(), file.getParentFile().getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void fileOnStorageIsAlreadyInCache() throws Exception {
		File file = storage.newFile();
		AudioCacheService service = host.service();
		service.setPath(base + "/a.mp3", file.getPath());
		service.setDownloaded(base + "/a.mp3", true);
		host.run("DOWNLOAD FROM_URI=" + base + "/a.mp3");
		// The entry already has a downloaded file, so the test expects no download and a READY
		// status.
		assertEquals(1, host.sent("AudioCache.broadcast.ALREADY_IN_CACHE").size());
		assertEquals(DownloadStatus.READY, service.getStatus(base + "/a.mp3"));
		assertEquals(file.getPath(), service.getPath(base + "/a.mp3"));
	}

	@Test
	public void htmlOrHttpErrorEndsInErrorWithNoFile() throws Exception {
		// A 200 answer can end in ERROR only through the unacceptable type check, so this relies
		// on text/html being among the types sent.
		host.run("DOWNLOAD FROM_URI=" + base + "/page.html");
		// 404 divided by 100 is 4, not 2, so run throws "HTTP 404".
		host.run("DOWNLOAD FROM_URI=" + base + "/missing.mp3");
		assertEquals(2, host.sent("AudioCache.broadcast.ERROR").size());
		for ( String url : new String[] { base + "/page.html", base + "/missing.mp3" } ) {
			assertEquals(DownloadStatus.ERROR, host.service().getStatus(url));
			// run deletes the file on error, so the generated path names nothing.
			assertFalse(new File(host.service().getPath(url)).exists());
		}
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		host.run("DOWNLOAD FROM_URI=" + base + "/slow.mp3");
		// The headers have arrived while the body stays open, so the status is already
		// DOWNLOADING.
		assertEquals(DownloadStatus.DOWNLOADING, host.run("CALL getStatus " + base + "/slow.mp3"));
		host.run("CALL cancelDownload " + base + "/slow.mp3");
		assertEquals(DownloadStatus.CANCELLED, host.service().getStatus(base + "/slow.mp3"));
		// cancel deleted the file at once, without waiting for the blocked thread.
		assertFalse(new File(host.service().getPath(base + "/slow.mp3")).exists());
	}

	@Test
	public void deleteRemovesTheFileAndMakesTheEntryReady() throws Exception {
		host.run("DOWNLOAD FROM_URI=" + base + "/a.mp3");
		String path = host.service().getPath(base + "/a.mp3");
		host.run("DELETE FROM_URI=" + base + "/a.mp3");
		assertFalse(new File(path).exists());
		assertEquals(path, host.sent("AudioCache.broadcast.DELETED").get(0).getStringExtra("com.privorio.sarya.sawas.extra.TO_PATH"));
		assertFalse(host.service().hasFile(base + "/a.mp3"));
		// DeleteCallback clears the flag and sets READY after a successful delete.
		assertEquals(DownloadStatus.READY, host.service().getStatus(base + "/a.mp3"));
	}

	@Test
	public void deleteOfAFileAlreadyGoneMakesTheEntryReadyAtOnce() throws Exception {
		AudioCacheService service = host.service();
		service.setPath(base + "/a.mp3", new File(storage.getRoot(), "gone").getPath());
		service.setDownloaded(base + "/a.mp3", true);
		host.run("DELETE FROM_URI=" + base + "/a.mp3");
		assertEquals(DownloadStatus.READY, service.getStatus(base + "/a.mp3"));
		assertFalse(service.hasFile(base + "/a.mp3"));
		// For a missing file the test expects READY at once and no DELETED broadcast, since no
		// delete happens.
		assertTrue(host.sent("AudioCache.broadcast.DELETED").isEmpty());
	}
}
