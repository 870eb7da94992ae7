import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class inside MicroEmulator's headless device, loaded by a MIDlet class loader
 * over the built classes, as the emulator loads the game: the game's resource reads then find
 * the files at the jar root, and images and record stores work.
 */
public final class InEmulator extends BlockJUnit4ClassRunner {
    private static MIDletClassLoader loader;

    public InEmulator(Class<?> test) throws InitializationError {
        super(load(test));
    }

    private static Class<?> load(Class<?> test) throws InitializationError {
        try {
            return loader().loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    static synchronized MIDletClassLoader loader() throws Exception {
        if (loader == null) {
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common common = (Common) field.get(headless);
            List<String> params = new ArrayList<String>();
            params.add("--rms");
            params.add("memory");
            common.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            // The game and its tests are in the default package and are loaded here, rewritten as
            // the emulator rewrites a MIDlet; everything in a package (JUnit, MicroEmulator, the
            // stand-in) comes from the runner's loader, so both sides see the same classes.
            loader = new MIDletClassLoader(InEmulator.class.getClassLoader()) {
                protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    if (name.indexOf('.') >= 0 || name.equals("InEmulator")) {
                        return getParent().loadClass(name);
                    }
                    return super.loadClass(name, resolve);
                }
            };
            for (String dir : new String[] {"target/classes", "target/test-classes"}) {
                loader.addURL(new File(dir).toURI().toURL());
            }
            MIDletResourceLoader.classLoader = loader;
        }
        return loader;
    }
}
