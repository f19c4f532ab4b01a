// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login.customize;

public interface StatusChangeListener {
    void statusChanged(StatusChangeEvent statusChangeEvent);
}
