/*
 * Read side of an asynchronous result. The outcome can be polled, and listeners can be added with
 * an executor; completion listeners take none. Each add method returns a Task, so calls can chain.
 */
package tasks;

import java.util.concurrent.Executor;

public abstract class Task<ResultT> {
    public abstract Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener);

    public abstract Task<ResultT> addOnFailureListener(Executor executor, OnFailureListener listener);

    public abstract Task<ResultT> addOnSuccessListener(
            Executor executor, OnSuccessListener<? super ResultT> listener
    );

    public abstract Exception getException();

    public abstract ResultT getResult();

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();
}
