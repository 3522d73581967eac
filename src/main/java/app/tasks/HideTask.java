package app.tasks;

/**
 * Holds only its owner; each run forwards the call with argument 0.
 */
final class HideTask implements Runnable {
  private final TaskHost owner;

  HideTask(TaskHost owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // calls back into the owner through its synthetic accessor
    TaskHost.access$4900(owner, 0);
  }
}
