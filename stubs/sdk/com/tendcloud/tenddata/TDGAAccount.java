// Stand-in for the TalkingData game analytics SDK. The player account; as nothing is reported,
// its id is not kept.
package com.tendcloud.tenddata;

public final class TDGAAccount {
    private TDGAAccount() {
    }

    public static TDGAAccount setAccount(String accountId) {
        return new TDGAAccount();
    }
}
