/*
 * Round-trips the cache through AudioCacheSaver and AudioCacheLoader by driving the service with
 * commands. It checks that a switch saves before it loads, and that an unreadable file leaves the
 * cache alone.
 */
package com.privorio.sarya.sawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
	static final String URL = "http://127.0.0.1/a.mp3";
	private final ServiceHost host = new ServiceHost();

	@Test
	public void savedCacheLoadsBackWithEveryField() throws Exception {
		host.run("START");
		// a.dat does not exist yet, so the loader answers with a new empty map and a.dat becomes
		// the loaded file.
		host.run("LOAD_CACHE FILENAME=a.dat");
		host.run("CALL setItem " + URL + " 42 ERROR");
		host.run("CALL setPath " + URL + " /music/a");
		host.run("CALL setDownloaded " + URL + " true");
		host.run("SAVE_CACHE FILENAME=a.dat");
		assertEquals("a.dat", host.sent("AudioCache.broadcast.SAVED").get(0).getStringExtra("com.privorio.sarya.sawas.extra.FILENAME"));
		host.run("STOP");
		// After the restart, the fields checked below can only come from a.dat.
		host.run("START");
		host.run("LOAD_CACHE FILENAME=a.dat");
		CacheItem item = host.service().getItem(URL);
		assertEquals("/music/a", item.path);
		assertTrue(item.downloaded);
		assertEquals(DownloadStatus.ERROR, item.status);
		assertEquals(42, item.position);
	}

	@Test
	public void switchSavesTheLoadedCacheThenLoadsTheOtherAndStopSavesIt() throws Exception {
		host.run("START");
		host.run("LOAD_CACHE FILENAME=a.dat");
		host.run("CALL setItem " + URL + " 1 READY");
		host.run("CALL requestCacheLoad b.dat");
		// The switch is expected to save a.dat once and then load b.dat, which is new and empty;
		// that load gives the second LOADED.
		assertEquals(1, host.sent("AudioCache.broadcast.SAVED").size());
		assertEquals(2, host.sent("AudioCache.broadcast.LOADED").size());
		assertFalse(host.service().contains(URL));
		host.run("STOP");
		// Index one is the second saver result; the first was a.dat during the switch.
		assertEquals("b.dat", host.sent("AudioCacheSaver.broadcast.SAVED").get(1).getStringExtra("com.privorio.sarya.sawas.extra.FILENAME"));
	}

	@Test
	public void unreadableFileEndsInErrorAndKeepsTheCache() throws Exception {
		try ( FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bad.dat", 0) ) {
			out.write("not a cache".getBytes("UTF-8"));
		}
		host.run("START");
		host.run("CALL setItem " + URL + " 5 READY");
		// read throws on these bytes, so the loader sends ERROR and the receiver leaves the cache
		// untouched, and position 5 survives.
		host.run("LOAD_CACHE FILENAME=bad.dat");
		assertEquals(1, host.sent("AudioCache.broadcast.ERROR").size());
		assertEquals(5, host.service().getItem(URL).position);
	}
}
