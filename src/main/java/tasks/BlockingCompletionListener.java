/*
 * Joins the success and failure callbacks, so one object can wait for either outcome.
 */
package tasks;

interface BlockingCompletionListener extends OnSuccessListener, OnFailureListener {}
