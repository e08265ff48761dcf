package sanity.podcast.freak;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.TestEnvironment;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric as Android hosts the app: the manifest's content providers (Firebase, WorkManager,
 * Picasso, Iconics start-up) are installed before MainApp.onCreate, which Robolectric leaves off by
 * default; the app's process has its package's name (WorkManager runs work only in the default
 * process); and frames are drawn as the clock advances (an endless animation would otherwise keep
 * an idling main looper busy forever).
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        TestEnvironment environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        Object app = loader.loadClass("org.robolectric.RuntimeEnvironment").getMethod("getApplication").invoke(null);
        Object info = app.getClass().getMethod("getApplicationInfo").invoke(app);
        info.getClass().getField("processName").set(info, app.getClass().getMethod("getPackageName").invoke(app));
        loader.loadClass("org.robolectric.shadows.ShadowChoreographer")
                .getMethod("setPaused", boolean.class).invoke(null, true);
    }
}
