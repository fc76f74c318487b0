/**
 * One job for the ObjectPool worker threads: run() is called once on a worker thread.
 */
public interface Buffer {
	/**
	 * Runs on a worker thread, not on the thread that queued the job.
	 */
	public void run();
}
