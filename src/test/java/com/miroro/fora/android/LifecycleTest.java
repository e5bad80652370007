/*
 * Drives the app through a Robolectric activity controller and checks what each lifecycle step
 * does to the visible state and to the lookup engine. The first test walks one session from the
 * word list through pause, low memory, rotation and destroy. The second holds the engine's worker
 * so that an import is still running while the wake lock is read.
 */
package com.miroro.fora.android;

import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.os.PowerManager;
import android.view.View;
import app.dictionary2.DictionaryOptions;
import app.dictionary2.DictionaryUtils;
import app.importer.Samples;
import com.miroro.fora.DictionaryImportCallback;
import com.miroro.fora.ForaApp;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** Pause, low memory, rotation, destroy, and the keep-awake lock of long jobs. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pauseLowMemoryRotationAndDestroy() throws Exception {
		AppDriver driver = LookupTest.startWithAnimals(tmp);
		driver.type("ca");
		// Holding the main button after typing shows the word list, and pausing must hide it.
		driver.hold(R.id.button);
		driver.waitUntil("the word list", () -> driver.activity.listView.getVisibility() == View.VISIBLE);
		driver.controller.pause();
		assertEquals(View.GONE, driver.activity.listView.getVisibility());
		driver.controller.resume();

		driver.submit("cat");
		driver.waitFor("Katze");
		driver.send("dog");
		driver.waitFor("Hund");
		driver.activity.onLowMemory();
		assertFalse(driver.page().contains("id=\"popup\""));

		// Copies the current configuration so that only the orientation differs.
		Configuration landscape = new Configuration(driver.activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		ForaApp app = driver.app();
		driver.controller.configurationChange(landscape);
		// The app object read before the change must be the same one after the activity is
		// rebuilt.
		assertSame("one app per process", app, driver.app());
		assertTrue(driver.page().contains("Katze"));

		driver.controller.pause().stop().destroy();
		CountDownLatch ran = new CountDownLatch(1);
		// After destroy, a runnable queued on the engine must not run, so this check waits the
		// full 500 ms before it passes.
		ForaApp.getLookupServer(app).enqueueRunnable(ran::countDown);
		assertFalse("the engine stopped", ran.await(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void keepsAwakeWhileImporting() throws Exception {
		AppDriver driver = new AppDriver();
		// While the latch is held, the engine cannot finish the import, so the lock is read in the
		// middle of the job.
		CountDownLatch hold = driver.holdEngine();
		File file = Samples.write(new File(tmp.getRoot(), "words.txt"), "a\tb\n");
		DictionaryUtils.importFile(file, new DictionaryOptions(), new DictionaryImportCallback(driver.app()), true,
			driver.dataDir().getPath());
		driver.idle();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The most recent wake lock is taken to be the import's, and it must stay held until the
		// job ends.
		assertTrue(lock != null && lock.isHeld());
		hold.countDown();
		driver.waitFor("Successfully imported dictionary");
		assertFalse(lock.isHeld());
	}
}
