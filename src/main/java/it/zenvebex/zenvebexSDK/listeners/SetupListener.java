/*
 * Callback pair reporting that setup finished or failed with an Error.
 */
package it.zenvebex.zenvebexSDK.listeners;

public interface SetupListener {
    void onSetupComplete();
    void onSetupError(Error error);
}
