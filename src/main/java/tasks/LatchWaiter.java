/*
 * Lets a thread block until a task finishes. Either callback counts down the single-count latch,
 * which releases await.
 */
package tasks;

import java.util.concurrent.CountDownLatch;

final class  LatchWaiter implements BlockingCompletionListener {

    @Override
    public final void onFailure(Exception exception) {
        latch.countDown();
    }

    @Override
    public final void onSuccess(Object result) {
        latch.countDown();
    }

    public final void await() throws InterruptedException {
        latch.await();
    }

    LatchWaiter() {}

    private final CountDownLatch latch = new CountDownLatch(1);

}
