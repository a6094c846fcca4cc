/*
 * Callback contract with three hooks: a text message, normal completion, and cancellation.
 */
package com.prilavio.toolrecordercallcore.cloud;

public interface CloudListener {
    void onMessage(String message);
    void onComplete();
    void onCancel();
}
