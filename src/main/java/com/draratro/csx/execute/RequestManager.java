package com.draratro.csx.execute;

import com.draratro.csx.enclave.client.webclient.IWebClient;
import com.draratro.csx.enclave.client.webclient.RequestId;

import java.util.Vector;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages the requests issued through the web client.
 * <p>
 * <h3>Thread safety</h3>
 *
 * <ul>
 * <li>#stop() and its internal routine are thread-safe.</li>
 * <li>#setWebClient() is thread-safe.</li>
 * </ul>
 *
 */
public class RequestManager {

    /**
     * Created eagerly at class load, so every caller shares one manager and its locks.
     */
    private static RequestManager instance = new RequestManager();
    private IWebClient webClient = null;
    /**
     * Requests still in flight; shutdown waits on idle until this becomes empty.
     */
    private Vector<RequestId> requestIds = new Vector<RequestId>();
    /**
     * Requests awaiting release; entries that do not finish in time are kept for a later pass.
     */
    private Vector<RequestId> pendingReleaseIds = new Vector<RequestId>();
    private ReleaseThread releaseThread = null;
    /**
     * Guards releaseThread only; kept apart from stateLock so joining the thread never holds the
     * state lock.
     */
    private final Lock threadLock = new ReentrantLock();
    private final Lock stateLock = new ReentrantLock();
    /**
     * Signalled on stateLock; shutdown loops on it because a wake-up does not prove requestIds is
     * empty.
     */
    private final Condition idle = stateLock.newCondition();

    /**
     * Private Constructor
     */
    private RequestManager() {
    }

    /**
     * Returns the singleton.
     *
     * @return Singleton of RequestManager
     */
    public static RequestManager getInstance() {
        return instance;
    }

    /**
     * Finalizes the manager.
     * <p>
     * Cancels the unfinished requests, waits until no request remains,
     * releases the finished ones and drops the webClient.
     *
     * @see #stop()
     * @see #releaseFinished()
     * @throws InterruptedException if a thread is interrupted while waiting to be woken up.
     */

    private void shutdown() throws InterruptedException {
        // Held across cancel, wait and release so setWebClient cannot swap the client midway;
        // await releases it while waiting.
        stateLock.lock();
        try {
            if (webClient != null) {
                // Cancels unfinished requests
                for (RequestId reqId : requestIds) {
                    if (!webClient.isFinished(reqId)) {
                        webClient.cancel(reqId);
                    }
                }
                // A loop, not a single await, so spurious or early wake-ups recheck the count.
                while (requestIds.size() > 0) {
                    idle.await();
                }
                // Releases the finished requests
                releaseFinished();
                // Cleared last, after pending releases ran against the same client.
                webClient = null;
            }
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Sets the webClient.
     *
     * @param webClient the web client used for the requests.
     * @return reference to this object
     */
    public RequestManager setWebClient(final IWebClient webClient) {
        stateLock.lock();
        try {
            this.webClient = webClient;
        } finally {
            stateLock.unlock();
        }
        return this;
    }

    /**
     * Stops the {@link RequestManager}..
     *
     * @throws InterruptedException if a thread is interrupted while waiting to be woken up.
     */
    public void stop() throws InterruptedException {

        // The join runs before shutdown so a running release pass finishes before the client is
        // cancelled and dropped.
        threadLock.lock();
        try {
            if (releaseThread != null) {
                releaseThread.join();
            }
        } finally {
            threadLock.unlock();
        }

        shutdown();
    }

    /**
     * Releases the pending requests that finish within 5 seconds each;
     * the others stay pending.
     * <p>
     * <h3>Reentrant</h3>
     * This method is reentrant.
     * </p>
     *
     * @see #stop()
     */
    protected void releaseFinished() {
        stateLock.lock();
        try {
            if (webClient != null) {
                Vector<RequestId> temp = new Vector<RequestId>();
                for (RequestId reqId : pendingReleaseIds) {
                    // Waits up to 5000 ms per request, so a pass can take 5 s times the pending
                    // count while holding stateLock.
                    if (webClient.waitForFinished(reqId, 5000)) {
                        webClient.release(reqId);
                    } else {
                        temp.add(reqId);
                    }
                }
                // The list is rebuilt after the loop rather than edited during it, which would
                // break the iteration.
                pendingReleaseIds.clear();
                for (RequestId reqId : temp) {
                    pendingReleaseIds.add(reqId);
                }
            }
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Runs one release pass on its own thread; manager must be set before start or run fails on
     * null.
     */
    class ReleaseThread extends Thread {
        RequestManager manager;

        @Override
        public void run() {
            manager.releaseFinished();
        }
    }
}
