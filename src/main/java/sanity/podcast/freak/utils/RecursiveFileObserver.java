/*
 * Watches a directory tree by creating one inner FileObserver per directory, each forwarding its
 * events with a full path to the outer onEvent, which here only logs them. startWatching builds
 * and starts these observers, and stopWatching stops and drops them, so the pair can run again to
 * rebuild the set.
 */
package sanity.podcast.freak.utils;

import android.os.FileObserver;

import com.socks.library.KLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 递归监视文件或者文件夹变化。默认监视所有事件。
 */
public class RecursiveFileObserver extends FileObserver {
    /**
     * Mask of close-after-write, self-move and moved-from events for callers wanting fewer than
     * ALL_EVENTS.
     */
    public  static int CHANGES_ONLY = CLOSE_WRITE | MOVE_SELF | MOVED_FROM;


     /**
      * Per-directory observers; null means not watching, which both start and stop use as their
      * state check.
      */
     List observers;
     String rootPath;
     int eventMask;

    public RecursiveFileObserver(String path) {
        this(path, ALL_EVENTS);
        KLog.d(path);
    }

    public RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        rootPath = path;
        eventMask = mask;
    }

    @Override
    public void onEvent(int event, String path) {
        KLog.w(event +" "+path);
    }

    @Override
    public void startWatching() {
        // A second call while watching returns early, so observers are never doubled.
        if (observers != null) return;
        observers = new ArrayList<>();
        // Walks the tree depth-first with an explicit stack, adding an observer for the root and
        // each subdirectory present now; directories made later are not part of this walk.
        Stack stack = new Stack<String>();
        stack.push(rootPath);
        while (!stack.empty()) {
            String parent = (String) stack.pop();
            observers.add(new PathObserver(parent, eventMask));
            File path = new File(parent);
            File[] files = path.listFiles();
            // listFiles gives null for a non-directory or an I/O error, so that path keeps its
            // observer but adds no children.
            if (null == files) continue;
            for (int i = 0; i < files.length; ++i) {
                if (files[i].isDirectory() && !files[i].getName().equals(".") && !files[i].getName().equals("..")) {
                    stack.push(files[i].getPath());
                }
            }
        }
        // Observers start only after the walk, and the outer observer's own watch is never
        // started, so events arrive through the inner ones.
        for (int i = 0; i < observers.size(); i++) {
            ((PathObserver) observers.get(i)).startWatching();
        }
    }

    @Override
    public void stopWatching() {
        if (observers == null) return;
        for (int i = 0; i < observers.size(); ++i) {
            ((PathObserver) observers.get(i)).stopWatching();
        }
        // Nulling the list lets a later startWatching rebuild it.
        observers.clear();
        observers = null;
    }

    private class PathObserver extends FileObserver {
        private String path;

        public PathObserver(String path, int eventMask) {
            super(path, eventMask);
            this.path = path;
            KLog.i(path);
        }
            @Override
            public void onEvent(int event, String path) {
                KLog.w(event +" "+path);
            // A non-null event name is joined to this directory with "/"; a self event uses the
            // directory itself. The result is forwarded to the outer onEvent.
            String newPath = path == null ? this.path : this.path + "/" + path;
            RecursiveFileObserver.this.onEvent(event, newPath);
            // After forwarding, the switch only logs the listed event codes and changes no state.
            switch (event) {
                case FileObserver.CREATE:
                    KLog.e("CREATE:" + path);
                    break;
                case FileObserver.DELETE:
                    KLog.e("DELETE:" + path);
                    break;
                case FileObserver.DELETE_SELF:
                    KLog.e("DELETE_SELF:" + path);
                    break;
                case FileObserver.MODIFY:
                    KLog.e("MODIFY:" + path);
                    break;
                case FileObserver.MOVED_FROM:
                    KLog.e("MOVED_FROM:" + path);
                    break;
                case FileObserver.MOVED_TO:
                    KLog.e("MOVED_TO:" + path);
                    break;
                case FileObserver.MOVE_SELF:
                    KLog.e("MOVE_SELF:" + path);
                    break;
                default:
                    break;
            }
        }
    }
}
