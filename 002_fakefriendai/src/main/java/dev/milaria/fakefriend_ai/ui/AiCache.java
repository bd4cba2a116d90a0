package dev.milaria.fakefriend_ai.ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Последний снимок состояния ИИ, чтобы рисовальщик не ждал его сборки. Обновляется в фоне, если
 * снимок старше {@link #FRESH_MS}; рисовальщик каждый раз читает то, что уже готово.
 */
public final class AiCache {

  private AiCache() {
  }

  public static final long FRESH_MS = 900;

  private static volatile AiSnapshot last = AiSnapshot.absent();
  private static volatile long takenAt;
  private static final AtomicBoolean busy = new AtomicBoolean();

  private static volatile ExecutorService lane;

  /** Отдаёт готовый снимок сразу; если он устарел, запускает обновление в фоне. */
  public static AiSnapshot get() {
    // takenAt starts at 0, so the first call always sees a stale snapshot and triggers a refresh;
    // until it lands the painter gets absent().
    if (System.currentTimeMillis() - takenAt > FRESH_MS) {
      refresh();
    }
    return last;
  }

  public static void refresh() {
    // Only one refresh may be queued at a time; callers that lose the race return at once and keep
    // reading the old snapshot.
    if (!busy.compareAndSet(false, true)) {
      return;
    }
    try {
      lane().execute(() -> {
        try {
          last = AiControl.snapshot();
          takenAt = System.currentTimeMillis();
        } catch (RuntimeException e) {
          // Снимок не собрался — оставляем прежний и не пробуем снова раньше срока.
          takenAt = System.currentTimeMillis();
        } finally {
          // Cleared in finally so a failing snapshot cannot leave the cache stuck as busy.
          busy.set(false);
        }
      });
    } catch (RuntimeException e) {
      // If the executor refuses the task, the flag must be cleared here or no refresh would ever
      // run again.
      busy.set(false);
    }
  }

  private static ExecutorService lane() {
    ExecutorService l = lane;
    if (l != null) {
      return l;
    }
    // Double-checked creation: the volatile field lets the fast path skip the lock once the
    // executor exists.
    synchronized (AiCache.class) {
      if (lane == null) {
        lane = Executors.newSingleThreadExecutor(r -> {
          Thread t = new Thread(r, "ai-snapshot");
          // Daemon thread, so a pending snapshot never keeps the JVM from exiting.
          t.setDaemon(true);
          t.setPriority(Thread.NORM_PRIORITY - 2);
          return t;
        });
      }
      return lane;
    }
  }
}
