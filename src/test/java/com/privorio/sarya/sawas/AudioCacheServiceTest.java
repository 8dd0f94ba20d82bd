/*
 * Drives a started service through ServiceHost and checks its cache from the outside: downloader
 * results reaching it, the setters and the listener, and AudioCacheMap's entry creation and parcel
 * form.
 */
package com.privorio.sarya.sawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String URL = "http://127.0.0.1/a.mp3";
	private final ServiceHost host = new ServiceHost();

	@Test
	public void startedServiceHearsTheDownloaderResults() throws Exception {
		host.run("START");
		AudioCacheService service = host.service();
		// Makes the URL known first, because FileDownloaderReceiver drops results for URLs the
		// cache does not contain.
		service.setStatus(URL, DownloadStatus.QUEUED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.privorio.sarya.sawas.FileDownloader.broadcast.DOWNLOADING")
				.putExtra("com.privorio.sarya.sawas.extra.FROM_URI", URL));
		host.runServices();
		assertEquals(DownloadStatus.DOWNLOADING, service.getStatus(URL));
		// The receiver sends its own DOWNLOADING broadcast once for the one result.
		assertEquals(1, host.sent("AudioCache.broadcast.DOWNLOADING").size());
	}

	@Test
	public void boundClientSetsAndReadsItemsAndHearsStatusChanges() throws Exception {
		host.run("START");
		AudioCacheService service = host.service();
		List<String> heard = new ArrayList<>();
		service.setListener((fromUrl, status) -> heard.add(fromUrl + " " + status));
		service.setItem(URL, 42, DownloadStatus.READY);
		service.setPosition(URL, 99);
		// The status stays READY here, so no second change is reported: one heard entry and one
		// STATUS_CHANGE broadcast.
		service.setItem(URL, 99, DownloadStatus.READY);
		assertTrue(service.contains(URL));
		// The later position replaces 42.
		assertEquals(99, service.getItem(URL).position);
		assertEquals(DownloadStatus.READY, service.getStatus(URL));
		assertEquals(Arrays.asList(URL + " READY"), heard);
		assertEquals(1, host.sent("AudioCache.broadcast.STATUS_CHANGE").size());
	}

	@Test
	public void onlySettersMakeAnUrlKnown() {
		AudioCacheMap map = new AudioCacheMap();
		// Getters on an unknown URL answer with CacheItem defaults and add nothing.
		assertEquals(DownloadStatus.NONE, map.getStatus(URL));
		assertFalse(map.hasFile(URL));
		assertFalse(map.contains(URL));
		map.setDownloaded(URL, true);
		assertTrue(map.contains(URL));
		assertTrue(map.hasFile(URL));
		// setDownloaded created the entry with the default empty path.
		assertEquals("", map.getPath(URL));
	}

	@Test
	public void parcelCarriesEveryEntry() {
		AudioCacheMap map = new AudioCacheMap();
		map.setItem(URL, 7, DownloadStatus.ERROR);
		map.setPath(URL, "/music/a");
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds the parcel so the creator reads from the start of what was written.
		parcel.setDataPosition(0);
		CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem(URL);
		assertEquals("/music/a", item.path);
		assertEquals(DownloadStatus.ERROR, item.status);
		assertEquals(7, item.position);
	}
}
