/*
 * Account tab for slot 3; only the slot number differs from the base activity.
 */
package com.brinetro.tabs;

public class AccountTab3Activity extends AccountTabActivity {
    @Override
    public int getAccountSlot() {
        return 3;
    }
}
