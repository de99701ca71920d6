/*
 * Provides one process-wide scheduled executor with a single core thread, created through the
 * holder class on the first getInstance call. The discard policy silently drops any task the
 * executor rejects, such as one submitted after shutdown.
 */
package unnamed;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

final class SingleThreadExecutor extends ScheduledThreadPoolExecutor {
    private static final class SingletonHolder {
        private static final SingleThreadExecutor INSTANCE = new
                SingleThreadExecutor();
    }

    static SingleThreadExecutor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private SingleThreadExecutor() {
        super(1, new ThreadPoolExecutor.DiscardPolicy());
    }
}
