package teltabex.applib.api;

import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * An object pool supporting maximum number of objects, test on borrow/on return, etc.
 *
 */
public class  ObjectPool {
	private static ApiLogger LOG = ApiLogFactory.getLogger("com.teltabex.commons.pool.TbObjectPool");

	/** The cap on the number of "idle" instances in the pool */
	private int maxIdle = 8;

	/**
	 * The cap on the total number of instances from the pool
	 * if zero, the pool is unlimited.
	 */
	private int maxActive = 8;

	/**
	 * The maximum amount of time (in millis) the borrowObject() method
	 * should block before returning null when the pool is exhausted.
	 * When 0, the {@link #borrowObject()} method does not block;
	 * when negative, it may block indefinitely.
	 */
	private int maxWaitMillis = 0;

	/**
	 * When <tt>true</tt>, objects will be
	 * {@link #validateReturned validated} after being
	 * returned to the pool.
	 */
	private boolean testOnReturn = false;

	/**
	 * When <tt>true</tt>, objects will be
	 * {@link #validateBorrowed validated} before being
	 * returned by the {@link #borrowObject}
	 * method.
	 */
	private boolean testOnBorrow = false;

	/**
	 * Count of borrowed objects.
	 */
	private int numBorrowed = 0;

	/**
	 * The summary borrowed stacktrace of all objects.
	 */
	private IdentityHashMap borrowTraces;

	/**
	 * Count of threads blocked waiting for an object.
	 */
	private int numBlocked = 0;

	/** My idle object pool. */
	private final Deque idleObjects = new LinkedList();

	/** Was this pool closed? */
	private boolean closed = false;

	/** The factory I use to manage objects. */
	protected ObjectHandle factory;

	/**
	 * Creates a new pool without a factory.
	 */
	public ObjectPool() {
	}

	public ObjectPool(ObjectHandle factory) {
		this.factory = factory;
	}

	//-------------------------------------------------------------------------

	//     Configuration properties

	/**
	 * Did this pool track borrows?
	 */
	public synchronized boolean isTrackingBorrows() {
		return (borrowTraces != null);
	}

	/**
	 * Returns the cap on the number of "idle" instances in the pool.
	 * @see #setMaxIdle
	 */
	public synchronized int getMaxIdle() {
		return maxIdle;
	}

	/**
	 * Sets the cap on the number of "idle" instances in the pool.
	 * If <tt>maxIdle</tt> is set too low on heavily loaded systems it is possible you will see
	 * objects being destroyed and almost immediately new objects
	 * being created.  This is a result of the active threads momentarily
	 * returning objects faster than they are requesting them, causing the
	 * number idle to pass the idle limit.  You should make sure that
	 * maxIdle is set high enough to cope with the potential spike of objects
	 * returning to the pool before threads reactivate them.
	 * <p>Note that <tt>maxIdle</tt> provides a hard limit on the
	 * number of "idle" instances in the pool.
	 * @param maxIdle the new value for maxIdle
	 */
	public synchronized void setMaxIdle(int maxIdle) {
		if(maxIdle < 0)
			throw new IllegalArgumentException("maxIdle < 0");
		this.maxIdle = maxIdle;
	}

	/**
	 * Returns the cap on the total number of instances from the pool.
	 * @see #setMaxActive
	 */
	public synchronized int getMaxActive() {
		return maxActive;
	}

	/**
	 * Sets the cap on the total number of instances from the pool.
	 * @param maxActive the new value for maxActive
	 */
	public synchronized void setMaxActive(int maxActive) {
		if(maxActive < 0)
			throw new IllegalArgumentException("maxActive < 0");
		this.maxActive = maxActive;
	}

	/**
	 * Returns the maximum amount of time (in milliseconds) the
	 * {@link #borrowObject} method should block before returning
	 * <tt>null</tt> when the pool is exhausted.
	 *
	 * When 0, the {@link #borrowObject} method does not block;
	 * when negative, it may block indefinitely.
	 *
	 * @see #setMaxWait
	 */
	public synchronized int getMaxWait() {
		return maxWaitMillis;
	}

	/**
	 * Sets the maximum amount of time (in milliseconds) the
	 * {@link #borrowObject} method should block before returning
	 * <tt>null</tt> when the pool is exhausted.
	 *
	 * When 0, the {@link #borrowObject} method does not block;
	 * when negative, it may block indefinitely.
	 *
	 * @param maxWait the new value for maxWait
	 * @see #getMaxWait
	 */
	public synchronized void setMaxWait(int maxWait) {
		this.maxWaitMillis = maxWait;
	}

	/**
	 * Returns <tt>true</tt> if objects are to be borrowed by {@link #borrowObject} from the
	 * pool need to be validated.
	 */
	public synchronized boolean getTestOnBorrow() {
		return testOnBorrow;
	}

	/**
	 * Returns <tt>true</tt> if objects are to be returned to the pool
	 * by {@link #returnObject} need to be validated.
	 */
	public synchronized boolean getTestOnReturn() {
		return testOnReturn;
	}

	//-------------------------------------------------------------------------

	/**
	 * Returns an object instance from the pool, according to the specified pool configuration.
	 * 
	 * <p>
	 * Depending on the {@link #maxActive maxActive},
	 * {@link #maxWaitMillis maxWaitMillis},
	 * and the current state of the pool, this method will either
	 * <ul>
	 * <li>
	 *   return an idle instance,
	 *   <li>create a new instance,
	 *   <li>wait for a returned instance, or
	 *   <li>return null.
	 *  </ul>
	 * Objects are {@link #createObject created}, activated,
	 * and/or {@link #validateBorrowed validated}. If an object is returned to
	 * the caller, it is guaranteed to have been created, activated, and validated.
	 *
	 * @return An object instance from the pool, or null on timeout or interrupt
	 */
	public final Object borrowObject() {
		if(LOG.isTraceEnabled()) {
			LOG.trace("STATE (before borrow) of " + this + '\n' + 
					"close=" + isClosed() + "; maxActive=" + getMaxActive() + "; maxIdle=" + getMaxIdle() + 
					"; maxWait=" + getMaxWait() + "; testOnBorrows=" + getTestOnBorrow() + 
					"; testOnReturn=" + getTestOnReturn() + "; trackBorrows=" + isTrackingBorrows() + '\n' + 
					"numActive=" + getNumActive() + "; numIdle=" + getNumIdle() +
					"; numBlockedThread=" + getNumBlocked());
		}
		// Maps the setting to doBorrow's deadline: -1 means fail at once, 0 means wait forever,
		// and a positive value is an absolute time in millis.
		if(maxWaitMillis == 0) {
			return doBorrow(-1L);
		} else if(maxWaitMillis < 0) {
			return doBorrow(0L);
		} else {
			long waitUntil = System.currentTimeMillis() + maxWaitMillis;
			return doBorrow(waitUntil);
		}
	}

	/**
	 * The slot is reserved by incrementing numBorrowed under the lock before the object is created
	 * or activated outside it. Every failed attempt gives the slot back in the finally block and
	 * wakes any waiters.
	 */
	private Object doBorrow(long waitUntil) {
		while(true) {
			// See if there is an idle object in the pool
			Object obj = null;
			boolean create = false;
			synchronized(this) {
				assertOpen();
				if(idleObjects.isEmpty()) {
					// A maxActive of zero means there is no cap, so a new object is created
					// whenever the idle deque is empty.
					if(maxActive <= 0 || numBorrowed < maxActive) {
						// create an object
						create = true;
					} else {
						// no idle, at max capacity
						if(waitUntil < 0) {
							return null;
						} else {
							long waitTime = 0;
							// When waitUntil is 0, waitTime stays 0 and wait(0) blocks until
							// notified. Otherwise the remaining time is recomputed on every retry,
							// so spurious wakeups do not extend the deadline.
							if(waitUntil > 0) {
								waitTime = waitUntil - System.currentTimeMillis();
								if(waitTime <= 0) {
									return null;
								}
							}
							numBlocked++;
							try {
								wait(waitTime);
							} catch(InterruptedException ex) {
								// An interrupt ends the wait like a timeout and is kept on the thread.
								Thread.currentThread().interrupt();
								return null;
							} finally {
								numBlocked--;
							}

							// The thread loops back and re-checks the pool state under the lock.
							// The numBorrowed increment below is skipped on this path.
							continue; // try again
						}
					}
				} else {
					obj = idleObjects.removeFirst();
				}
				numBorrowed++;
			}

			// creates or validates the object
			boolean validated = false;
			try {
				if(create) {
					obj = createObject();
					try {
						factory.activateObject(obj);
						validated = validateBorrowed(obj);
					} catch(Throwable t) {
						NoSuchElementException e = new NoSuchElementException(
								"Could not create a validated object: " + obj);
						e.initCause(t);
						throw e;
					}
					if(!validated) {
						throw new NoSuchElementException(
								"Could not create a validated object: " + obj);
					}
				} else {
					try {
						// if the following operations fail, we cannot return the object
						// to the pool, we destroy it and try again
						factory.activateObject(obj);
						validated = validateBorrowed(obj);
					} catch(Throwable e) {
						if(LOG.isDebugEnabled()) {
							LOG.debug("Could not activate a passivated object: " + obj, e);
						}
						continue; // try again
					}
					if(!validated) {
						if(LOG.isDebugEnabled()) {
							LOG.debug("Could not activate a passivated object: " + obj);
						}
						continue;
					}
				}

				// if here, then object was created or activated and validated
				return obj;
			} finally {
				if(validated) {
					// successfully setup the object
					if(isTrackingBorrows()) {
						// isTrackingBorrows was read under a separate lock acquisition, so
						// borrowTraces is checked again while holding the lock.
						synchronized(this) {
							// Double-checked locking, the second check is
							// to make sure that at this point, we hold
							// the valid state of the borrowTraces
							if(borrowTraces != null) {
								// The decrement and increment cancel out, so numBorrowed is
								// unchanged here.
								numBorrowed--;
								borrowTraces.put(obj, new BorrowTrace());
								numBorrowed++;
							}
						}
					}
				} else {
					try {
						if(obj != null) {
							destroyObject(obj);
						}
					} finally {
						synchronized(this) {
							numBorrowed--;
							this.notifyAll();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns an object instance to the pool. By contract, obj
	 * <strong>should</strong> be an object previously borrowed from the pool,
	 * => If it is not then an exception will be thrown.
	 * 
	 * <p>
	 * Objects are {@link #validateReturned validated} and deactivated.
	 * If {@link #maxIdle maxIdle} or more instances are already idle in the pool, the returning object
	 * will be {@link #destroyObject destroyed}. Otherwise it will be added to the pool for future valid objects.
	 * 
	 * @param obj The valid object to return to the pool.
	 */
	public final void returnObject(Object obj) {
		if(obj == null) {
			LOG.logWarn("returnObject: null -> " + this);
			return;
		}

		// Is obj valid and successfully returned?
		int state = 0; // 0=failed; 1=valid; 2=success
		try {
			if(validateReturned(obj)) {
				try {
					factory.passivateObject(obj);
					state = 1;
				} catch(Exception e) {
					if(LOG.isDebugEnabled()) {
						LOG.debug("passivateObject failed: " + obj, e);
					}
				}
			}
		} finally {
			try {
			synchronized(this) {
				// If the pool is closed, this throws before untrackBorrow runs. The object is
				// still destroyed in the outer finally.
				assertOpen();
				untrackBorrow(obj);
				
					// The maxIdle check happens under the same lock as the add, so the idle deque
					// never grows beyond maxIdle through this path.
					if(state == 1 && getNumIdle() < maxIdle) {
						idleObjects.add(obj);
						state = 2;
					}
				notifyAll();
			}
			} finally {
				if(state != 2) {
					destroyObject(obj);
				}				
			}
		}
	}

	private synchronized void untrackBorrow(Object obj) {
		// synchronized — must be consistent with borrowTraces
		if(numBorrowed <= 0) {
			throw new IllegalArgumentException("Can not return(nothing borrowed): " + obj + " -> " + this);
		}

		if(borrowTraces == null) { // not tracking
			numBorrowed--;
			return;
		}

		// Identity lookup, so an equal but distinct object is rejected.
		if(null != borrowTraces.remove(obj)) {
			numBorrowed--;
		} else {
			throw new IllegalArgumentException("Can not return(not borrowed here): " + obj + " -> " + this);
		}
	}

	//-------------------------------------------------------------------------

	private Object createObject() {
		Object obj = factory.makeObject();
		if(LOG.isTraceEnabled()) {
			LOG.trace("makeObject succeed: " + obj);
		}
		return obj;
	}

	private boolean validateBorrowed(Object obj) {
		// Validation short-circuits, so factory.validateObject is only called when the matching test
		// flag is set.
		return !testOnBorrow || factory.validateObject(obj);
	}

	private boolean validateReturned(Object obj) {
		return !testOnReturn || factory.validateObject(obj);
	}

	/**
	 * Failures from the factory's destroyObject are logged at debug level and swallowed. This lets
	 * callers run it inside finally blocks.
	 */
	private void destroyObject(Object obj) {
		try {
			factory.destroyObject(obj);
		} catch(Throwable t) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("destroyObject failed: " + obj, t);
			}
		}
	}

	//-------------------------------------------------------------------------

	private void assertOpen() {
		if(closed) {
			throw new IllegalStateException("Pool not open");
		}
	}

	/**
	 * Closes this pool, and free any resources associated with it.
	 * 
	 * <p>
	 * Invokes {@link #clearIdle clearIdle} to destroy and
	 * release all idle pooled objects.
	 */
	protected void finalize() throws Throwable {
		// Finalization closes the pool. close() is a no-op if the pool is already closed.
		close();
		super.finalize();
	}

	/**
	 * Has this pool instance been closed.
	 * @return <tt>true</tt> when this pool has been closed.
	 */
	public final boolean isClosed() {
		return closed;
	}

	/**
	 * Clears any objects sitting idle in the pool, releasing any associated resources (optional operation). Idle objects
	 * removed must be {@link #destroyObject destroyed}.
	 * 
	 *  By contract, clearIdle should clear <i>only</i> idle
	 * objects, not affecting borrowed objects.
	 *
	 */
	public synchronized void clearIdle() {
		assertOpen();

		// BEGIN synchronize
		// Under load, it may be necessary to block other threads
		// in order to safely destroy all idle instances
		for(Iterator it = idleObjects.iterator(); it.hasNext();) {
			Object obj = it.next();
			try {
				factory.destroyObject(obj);
			} catch(Exception e) {
				// ignored
			}
		}

		idleObjects.clear();
		// END synchronize
	}

	/**
	 * Idempotent. Waiting borrowers are woken and will throw IllegalStateException from
	 * assertOpen. Borrowed objects are not destroyed; only the borrow count is reset, and only
	 * when tracking is on.
	 */
	public final void close() {
		synchronized(this) {
			if(!this.closed) {
				clearIdle();
				this.closed = true;
				if(borrowTraces != null) {
					borrowTraces.clear();
					numBorrowed = 0;
				}
				this.notifyAll();
			}
		}
	}

	/**
	 * Returns the number of instances currently borrowed from this pool.
	 * @return The number of instances currently borrowed from this pool.
	 */
	public final int getNumActive() {
		// Read without the lock, so the value may be stale.
		return numBorrowed; 
	}

	/**
	 * Returns the number of instances currently idle in this pool.
	 * @return The number of instances currently idle in this pool.
	 */
	public final int getNumIdle() {
		return idleObjects.size();
	}

	/**
	 * Return the number of blocked thread of this pool.
	 * @return The number of blocked thread of this pool.
	 */
	public final int getNumBlocked() {
		return numBlocked;
	}

	/**
	 * Returns a formatted string showing the factory of the pool
	 */
	public String toString() {
		return super.toString() + '[' + factory + ']';
	}
}
