// Stand-in for the Vungle SDK. The error passed to Vungle callbacks.
package com.vungle.warren.error;

public class VungleException extends Exception {
    public VungleException(String message) {
        super(message);
    }
}
