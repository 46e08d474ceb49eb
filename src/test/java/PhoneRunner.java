import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.MethodSorters;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs a test class inside a headless MicroEmulator that has started GMidlet, as the phone starts
 * it: the game and the test class are both loaded by the emulator's MIDlet class loader, so the
 * game reads its own resources and the test reaches the game's package-private members.
 */
public class PhoneRunner extends BlockJUnit4ClassRunner {
	/** The classes outside the MIDlet that the tests name; the MIDlet class loader leaves them to its parent. */
	private static final Class[] SHARED = {PhoneRunner.class, Assert.class, Before.class, BeforeClass.class,
		FixMethodOrder.class, MethodSorters.class, RunWith.class, Test.class, Logger.class, LoggerAppender.class,
		LoggingEvent.class};
	/**
	 * Taken before the emulator starts, so JobsTest can measure how soon the first screen appears.
	 */
	public static long startedAt;
	private static ClassLoader midletLoader;

	public PhoneRunner(Class<?> testClass) throws InitializationError {
		super(load(testClass.getName()));
	}

	/**
	 * Synchronized and started once: every test class shares the one emulator and its class
	 * loader.
	 */
	private static synchronized Class<?> load(String name) throws InitializationError {
		try {
			if (midletLoader == null) {
				startedAt = System.currentTimeMillis();
				Headless.main(new String[] {"--appclassloader", "strict", "--appclass", name, "GMidlet"});
				midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
				// Shared, these stay one class on both sides: a copy from the MIDlet loader would
				// not be seen by JUnit as @Test, and an appender added by a test would not reach
				// the emulator's Logger.
				for (int i = 0; i < SHARED.length; i++) {
					((MIDletClassLoader) midletLoader).disableClassPreporcessing(SHARED[i]);
				}
			}
			// Same loader and package as the game, which package-private access needs.
			return midletLoader.loadClass(name);
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}
}
