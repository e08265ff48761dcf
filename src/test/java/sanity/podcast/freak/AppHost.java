package sanity.podcast.freak;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.os.Process;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import sanity.itunespodcastcollector.podcast.collector.EpisodeCollector;
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.services.player.URLPlayerService;

/**
 * The host's part of running the app under Robolectric: the local stand-in for the outside
 * servers, the player service bound the way Android binds it, and time passing for the main thread.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the stand-in server once and points the app's server settings at it. */
    public static LocalServer server() throws java.io.IOException {
        LocalServer server = LocalServer.shared();
        server.reset();
        return server;
    }

    /** A catalog podcast of the local server and its feed's episodes, stored; those of a subscribed one are new. */
    public static List<Episode> store(String collectionId, boolean subscribed) {
        UserDataManager db = UserDataManager.getInstance(ApplicationProvider.getApplicationContext());
        Podcast podcast = new StandardPodcastCollector().getPodcastByID(collectionId, null);
        podcast.setSubscribed(subscribed);
        db.addOrUpdatePodcast(podcast);
        List<Episode> episodes = new EpisodeCollector().getEpisodesFromUrl(podcast.getFeedUrl(), podcast);
        for (Episode e : episodes) {
            e.getOrGeneratePublishedDate();  // as the feed update does before storing
            e.setNew(subscribed);
        }
        db.setOrUpdateEpisodeList(episodes);
        return episodes;
    }

    /**
     * Forgets the library database of an earlier test in this JVM: UserDataManager keeps its
     * configuration (with the earlier test's files dir) in statics.
     */
    public static void freshDatabase() throws ReflectiveOperationException {
        java.lang.reflect.Field config = UserDataManager.class.getDeclaredField("realmConfig");
        config.setAccessible(true);
        config.set(null, null);
        java.lang.reflect.Field managers = UserDataManager.class.getDeclaredField("managersByThread");
        managers.setAccessible(true);
        ((java.util.Map<?, ?>) managers.get(null)).clear();
    }

    /**
     * Creates URLPlayerService, so that activities binding it get its binder and controllers of its
     * session's platform token reach it.
     */
    public static URLPlayerService playerService() {
        Application app = ApplicationProvider.getApplicationContext();
        routeSessionControllers(app);
        Intent intent = new Intent(app, URLPlayerService.class);
        URLPlayerService service = Robolectric.buildService(URLPlayerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, URLPlayerService.class), service.onBind(intent));
        return service;
    }

    /**
     * Android's media session service, as far as a platform MediaController needs it: its
     * transport controls (play, playFromSearch, ...) reach the session's callback (onPlay,
     * onPlayFromSearch, ...); Robolectric's stand-in for the service answers nothing.
     */
    private static void routeSessionControllers(Application app) {
        MediaSessionManager sessions = app.getSystemService(MediaSessionManager.class);
        ISessionManager manager = ReflectionHelpers.getField(sessions, "mService");
        ReflectionHelpers.setField(sessions, "mService", proxy(ISessionManager.class, (m, args) -> {
            Object result = call(m, manager, args);
            if (!m.getName().equals("createSession")) return result;
            ISessionCallback callback = (ISessionCallback) args[1];
            ISessionController controller = ((ISession) result).getController();
            ISessionController routed = proxy(ISessionController.class, (c, a) -> {
                String name = "on" + Character.toUpperCase(c.getName().charAt(0)) + c.getName().substring(1);
                for (Method on : ISessionCallback.class.getMethods()) {
                    if (on.getName().equals(name) && on.getParameterCount() == a.length + 2) {
                        Object[] onArgs = new Object[a.length + 2];
                        onArgs[0] = a[0];  // the controller's package, then its pid and uid
                        onArgs[1] = Process.myPid();
                        onArgs[2] = Process.myUid();
                        System.arraycopy(a, 1, onArgs, 3, a.length - 1);
                        return call(on, callback, onArgs);
                    }
                }
                return call(c, controller, a);
            });
            return proxy(ISession.class, (s, a) -> s.getName().equals("getController") ? routed : call(s, result, a));
        }));
    }

    private interface Handler {
        Object invoke(Method method, Object[] args) throws Throwable;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> handler.invoke(method, args == null ? new Object[0] : args));
    }

    private static Object call(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Runs the main thread's due work and the frames of the next 50 ms. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets background threads and the main thread run until done holds, for 20 s at most. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
