/*
 * Runs SafeMachineTasks one after another on a newly started background thread. Each task gets its
 * own NetBeans progress handle. Cancelling that handle cancels the task and sets a flag that stops
 * the remaining tasks. Tasks that are ProgressableTask feed a determinate bar through a temporary
 * listener; other tasks show an indeterminate bar. A failing task produces an error dialog and a
 * log entry, then an exception that ends the thread. getDefault lazily creates one shared
 * executor.
 */
package com.aldetec.safeMachine;

import com.aldetec.common.ProgressListener;
import com.aldetec.safeFS.ProgressableTask;

import java.util.ArrayList;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Cancellable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SafeTask executor.
 */
public class SafeMachineTaskExecutor {

  private final Logger logger = LoggerFactory.getLogger(SafeMachineTaskExecutor.class);

  private static SafeMachineTaskExecutor taskExecutor;

  /**
   * Executes a SafeTask in its own Thread. This method is not
   * blocking.
   * @param task a task to execute.
   */
  public void execute(final SafeMachineTask task) {
    // Wraps the single task in a list so both overloads use the same thread logic.
    final ArrayList<SafeMachineTask> tasks = new ArrayList<SafeMachineTask>();
    tasks.add(task);
    execute(tasks);
  }

  /**
   * Executes SafeTasks in a single Thread. This method is not
   * blocking.
   * @param tasks the tasks to execute.
   */
  public void execute(final ArrayList<SafeMachineTask> tasks) {
    // The worker reads the caller's list directly, so callers should not change it after this
    // call.
    new Thread(new Runnable() {

      // Set from the progress cancel callback, which may run on another thread, so the field is
      // volatile.
      private volatile boolean canceled;

      public void run() {
        for (int i = 0; i < tasks.size(); i++) {
          executeTask(tasks.get(i));
          // The flag is checked only after executeTask returns, so a cancelled task finishes its
          // execute() before the loop stops.
          if (canceled) {
            break;
          }
        }
      }

      private void executeTask(final SafeMachineTask task) {
        ProgressHandle ph = ProgressHandleFactory.createHandle(
          task.getDisplayName(), 
          new Cancellable() {
            public boolean cancel() {
              // The flag is set before task.cancel() so the loop stops even if cancelling the task
              // throws.
              canceled = true;
              task.cancel();
              return true;
            }
        });
        ph.start();
        try {
          ProgressListener pl;
          if (task instanceof ProgressableTask) {
            ph.switchToDeterminate(100);
            pl = new ProgressListener() {
              private double currentProgress;

              public void setProgress(double progress) {
                // Progress must rise and stay within 0..1 to move the bar. For example, 0.25
                // advances it to 25 of 100 units. A repeated, lower or too-high value switches the
                // bar to indeterminate instead.
                if (currentProgress < progress && progress <= 1) {
                  ph.progress((int) (progress*100));
                  currentProgress = progress;
                }
                else {
                  ph.switchToIndeterminate();
                }
              }
            };
            ((ProgressableTask)task).addProgressListener(pl);
          }
          else {
            ph.switchToIndeterminate();
            pl = null;
          }
          try {
            task.execute();
          }
          catch (Throwable t) {
            NotifyDescriptor d = new NotifyDescriptor.Message(task.getDisplayName() + " failed.", NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(d);

            logger.error(task.getDisplayName() + " failed.", t);

            // The rethrow leaves run(), so the remaining tasks in the list are not executed. The
            // exception escapes the worker thread.
            throw new SafeMachineException(t);
          }
          finally {
            // The listener is removed whether execute() succeeds or fails, so the task keeps no
            // reference to this handle.
            if (pl != null) {
              ((ProgressableTask)task).removeProgressListener(pl);
            }
          }
        }
        finally {
          // Runs on every exit path, including the rethrow above, so the progress handle never
          // stays open.
          ph.finish();
        }
      }
    }).start();
  }

  /**
   * Gets the default SafeMachineTaskExecutor.
   * @return a SafeMachineTaskExecutor.
   */
  public static SafeMachineTaskExecutor getDefault() {
    // Created on the first call; later calls return the same instance.
    if (taskExecutor == null) {
      taskExecutor = new SafeMachineTaskExecutor();
    }
    return taskExecutor;
  }
}
