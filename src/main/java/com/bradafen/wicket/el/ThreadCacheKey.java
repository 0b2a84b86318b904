package com.bradafen.wicket.el;

/**
 * Key for caches kept per class and thread. The thread is the one that made the key, so a key
 * made on another thread never matches it.
 */
public class ThreadCacheKey {

	private final Class<?> clazz;
	private final Thread thread;

	public ThreadCacheKey(Class<?> clazz) {
		this.clazz = clazz;
		this.thread = Thread.currentThread();
	}

	/**
	 * Lets cache trimming find the entries of threads that have died.
	 */
	public Thread getThread() {
		return thread;
	}

	@Override
	public int hashCode() {
		return clazz.hashCode() + 31 * thread.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ThreadCacheKey) {
			ThreadCacheKey other = (ThreadCacheKey) obj;
			return clazz.equals(other.clazz) && thread.equals(other.thread);
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "[" + clazz.getName() + "] thread: " + thread.getName();
	}
}
