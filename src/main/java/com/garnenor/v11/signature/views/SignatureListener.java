package com.garnenor.v11.signature.views;

/**
 * {@link SignatureListener} defines the actions to whoever instantiates the
 * {@link SignatureView} to get callbacks from {@link SignatureView} as and when
 * events occur in the view.
 */
public interface SignatureListener {

    /**
     * Whenever the latest signature is drawn on the canvas, this function is
     * called by the {@link SignatureView} to notify the listener to do certain specific
     * actions.
     */
    boolean notifySignaturesDrawingComplete();


    /**
     * Checked on each touch event; true makes the view ignore the input while still consuming the
     * event.
     */
    boolean isSignatureInputToBeRejected();

    /**
     * While true, the drawing thread skips drawing frames.
     */
    boolean isFormScrolling();

    void enableUndo();

    /**
     * Informs the listener about the pending undo operation.Depending on this
     * information {@link SignatureView} renders the canvas or erases the last
     * signature.
     *
     * @return boolean
     */
    boolean isUndoRequested();

    /**
     * After the undo operation has been performed, it is necessary to notify
     * {@link SignatureView} to perform some tasks.Hence, this method is called
     * soon after {@link SignatureView} completes its undo operations. This
     * ensures that there are no partial states of undo operation being
     * performed.
     *
     * @return boolean
     */
    boolean setUndoComplete();

    /**
     * Once true, the drawing thread's loop ends.
     */
    boolean isFormSubmitted();

}
