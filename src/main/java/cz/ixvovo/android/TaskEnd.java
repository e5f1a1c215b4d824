/*
 * Single-method callback for telling an implementer that a task has finished.
 */
package cz.ixvovo.android;

public interface TaskEnd {
	public void onTaskEnd();
}
