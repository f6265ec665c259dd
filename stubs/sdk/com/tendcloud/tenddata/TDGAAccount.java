// Stand-in for the TalkingData game analytics SDK. Holds the current player account id.
package com.tendcloud.tenddata;

public final class TDGAAccount {
    private static TDGAAccount current = null;

    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static synchronized TDGAAccount setAccount(String accountId) {
        current = new TDGAAccount(accountId);
        return current;
    }
}
