/*
 * Drives AudioCacheService from a script of text lines inside one Robolectric test, taking the
 * place of the Android system. The test method hands each line to run, which turns it into a start
 * intent, a reflective call on the bound service, or a destroy. runServices then loops through
 * reapStopped, the main looper, printBroadcasts and start until nothing is pending. All of these
 * steps share the services map, keyed by class name, and startIds, keyed by instance. The printed
 * field marks how far the broadcast log has been echoed, so each broadcast prints once.
 */
package com.privorio.sarya.sawas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: runs AudioCacheService under Robolectric and plays Android's part. Each line of the
 * file -Dcommands=FILE is an action for the service, a CALL of its public methods through onBind
 * and the ServiceBinder, or STOP. After each line it starts every service that was asked for, as
 * Android would, and runs the main looper until they have stopped themselves and no AsyncTask is
 * at work (at most WAIT_MS). It prints each broadcast of the package, each status change that the bound listener hears, and
 * each CALL's result. -Dstorage=DIR is mounted as external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost {
	static final String PACKAGE = "com.privorio.sarya.sawas.";
	static final long WAIT_MS = 3000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds one controller per service class name, so a later start or bind reuses the running
	 * instance instead of building a second one. Entries leave only through STOP or reapStopped.
	 */
	private final HashMap<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Counts starts per instance, so each startCommand gets the next id (1, 2, 3…). reapStopped
	 * compares that id with the id passed to stopSelf.
	 */
	private final HashMap<Service, Integer> startIds = new HashMap<>();
	/**
	 * Index into the application's broadcast list of the first broadcast not yet examined.
	 */
	private int printed;

	@Test
	public void run() throws Exception {
		String storage = System.getProperty("storage");
		if ( storage != null ) mount(new File(storage).getAbsoluteFile());
		for ( String line : Files.readAllLines(Paths.get(System.getProperty("commands"))) ) {
			// Blank lines are skipped. Every other line is echoed after "> " before it runs, so
			// the output reads as a command followed by its effects.
			if ( line.trim().length() == 0 ) continue;
			System.out.println("> " + line.trim());
			run(line);
		}
	}

	static void mount(File dir) {
		ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Carries out one line and the work that it starts. Returns a CALL's result.
	 */
	Object run(String line) throws Exception {
		// Example: "SAVE url=x force=true" starts action PACKAGE + "AudioCache.action.SAVE" with
		// extra "url" as the string "x" and "force" as boolean true. A word without "=" becomes an
		// extra holding an empty string.
		String[] words = line.trim().split("\\s+");
		Object result = null;
		if ( words[0].equals("STOP") ) {
			// The entry is removed before destroy, so reapStopped and start no longer see it. With
			// no running service, STOP only drains pending work.
			ServiceController<? extends Service> controller = services.remove(AudioCacheService.class.getName());
			if ( controller != null ) controller.destroy();
		} else if ( words[0].equals("CALL") ) {
			result = call(words);
		} else {
			Intent intent = new Intent(PACKAGE + "AudioCache.action." + words[0]).setClass(app, AudioCacheService.class);
			for ( int i = 1; i < words.length; i++ ) {
				String[] extra = words[i].split("=", 2);
				String value = extra.length > 1 ? extra[1] : "";
				if ( value.equals("true") || value.equals("false") ) {
					intent.putExtra(PACKAGE + "extra." + extra[0], Boolean.parseBoolean(value));
				} else {
					intent.putExtra(PACKAGE + "extra." + extra[0], value);
				}
			}
			app.startService(intent);
		}
		runServices();
		return result;
	}

	/**
	 * The running service as a bound client gets it. The first binding of each service sets a
	 * listener that prints what it hears.
	 */
	AudioCacheService service() {
		ServiceController<? extends Service> controller = services.get(AudioCacheService.class.getName());
		// Binding builds and creates the service without a start command when none runs yet. Its
		// entry then lets a later start intent reach the same instance.
		if ( controller == null ) {
			controller = Robolectric.buildService(AudioCacheService.class).create();
			services.put(AudioCacheService.class.getName(), controller);
		}
		ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class));
		AudioCacheService service = binder.getService();
		// The field is checked so that repeated CALLs keep the listener that is already printing.
		if ( service.listener == null ) {
			service.setListener((fromUrl, status) -> System.out.println("listener: " + fromUrl + " " + status));
		}
		return service;
	}

	private Object call(String[] words) throws Exception {
		AudioCacheService service = service();
		// Takes the first public method, inherited ones included, whose name and parameter count
		// match. For example, "CALL name a b" picks a two-parameter method called name. Among
		// overloads with equal counts, the choice follows getMethods order.
		for ( Method method : AudioCacheService.class.getMethods() ) {
			Class<?>[] types = method.getParameterTypes();
			if ( method.getName().equals(words[1]) && types.length == words.length - 2 ) {
				Object[] args = new Object[types.length];
				for ( int i = 0; i < types.length; i++ ) args[i] = convert(types[i], words[i + 2]);
				Object result = method.invoke(service, args);
				System.out.println(words[1] + " -> " + result);
				return result;
			}
		}
		throw new IllegalArgumentException("AudioCacheService has no " + words[1] + " with " + (words.length - 2) + " arguments");
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convert(Class<?> type, String word) {
		// Only int, boolean and enum parameters are parsed. Any other type receives the raw word
		// as a String. Enum words must match a constant name exactly, or valueOf throws.
		if ( type == int.class ) return Integer.valueOf(word);
		if ( type == boolean.class ) return Boolean.valueOf(word);
		if ( type.isEnum() ) return Enum.valueOf((Class<Enum>) type, word);
		return word;
	}

	/**
	 * Starts each recorded service with its intent, in the running instance of its class or a new
	 * one, and runs the main looper until every service but AudioCacheService has stopped itself.
	 */
	void runServices() throws Exception {
		// The deadline only limits waiting while busy. A pass that finds a queued intent always
		// starts it, even past the deadline.
		long end = System.currentTimeMillis() + WAIT_MS;
		while ( true ) {
			// busy is sampled before the looper runs, so work still active at that moment earns at
			// least one more pass.
			boolean busy = reapStopped();
			shadowOf(Looper.getMainLooper()).idle();
			printBroadcasts();
			// Starts one queued intent per pass. Anything that start queues is picked up on later
			// passes.
			Intent intent = shadowOf(app).getNextStartedService();
			if ( intent != null ) {
				start(intent);
			} else if ( !busy || System.currentTimeMillis() > end ) {
				break;
			} else {
				// Sleeps briefly so AsyncTask threads can progress before the next poll.
				Thread.sleep(10);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if ( controller == null ) {
			// A new service is created with this intent, so onCreate runs before its first
			// startCommand.
			controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			services.put(name, controller);
		}
		// merge returns the updated count, so the first start of an instance gets id 1 and the
		// second gets id 2.
		int startId = startIds.merge(controller.get(), 1, Integer::sum);
		controller.withIntent(intent).startCommand(0, startId);
	}

	/**
	 * Destroys the services that stopped themselves after their last start, as Android does.
	 * Returns whether any other, or an AsyncTask, is still at work.
	 */
	private boolean reapStopped() {
		boolean busy = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
		for ( Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
			ServiceController<? extends Service> controller = it.next();
			ShadowService shadow = shadowOf(controller.get());
			int stopId = shadow.getStopSelfId();
			// A stop id of 0 is accepted unconditionally. Otherwise the id must equal the latest
			// start: stopSelf(2) after three starts leaves the service running.
			if ( shadow.isStoppedBySelf() && (stopId == 0 || stopId == startIds.get(controller.get())) ) {
				it.remove();
				controller.destroy();
			} else if ( !(controller.get() instanceof AudioCacheService) ) {
				busy = true;
			}
		}
		return busy;
	}

	/**
	 * The broadcasts sent so far with this action of the package, such as "AudioCache.broadcast.SAVED".
	 */
	List<Intent> sent(String action) {
		List<Intent> result = new ArrayList<>();
		// Scans the whole broadcast log each time and ignores printed, so earlier broadcasts are
		// still returned.
		for ( Intent intent : shadowOf(app).getBroadcastIntents() ) {
			if ( (PACKAGE + action).equals(intent.getAction()) ) result.add(intent);
		}
		return result;
	}

	private void printBroadcasts() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for ( ; printed < sent.size(); printed++ ) {
			Intent intent = sent.get(printed);
			// Foreign or action-less broadcasts are skipped, but printed still advances past them.
			if ( intent.getAction() == null || !intent.getAction().startsWith(PACKAGE) ) continue;
			// Example: action PACKAGE + "AudioCache.broadcast.SAVED" with extra PACKAGE +
			// "extra.url" = "x" prints "AudioCache SAVED url=x".
			StringBuilder line = new StringBuilder(intent.getAction().substring(PACKAGE.length()).replace(".broadcast.", " "));
			Bundle extras = intent.getExtras();
			if ( extras != null ) {
				for ( String key : extras.keySet() ) {
					line.append(' ').append(key.replace(PACKAGE + "extra.", "")).append('=').append(extras.get(key));
				}
			}
			System.out.println(line);
		}
	}
}
