/*
 * Declares callbacks for managing navigation buttons and enabling or disabling scroll-up and
 * scroll-down buttons.
 */
package com.garnenor.v11.homeloader.app;

public interface SignatureHostActivity {

    public void manageNavigationButtons(final boolean bottomReached);

    public void enableScrollDownButton(boolean status);

    public void enableScrollUpButton(boolean status);

}
