/*
 * Account tab for slot 2; only the slot number differs from the base activity.
 */
package com.brinetro.tabs;

public class AccountTab2Activity extends AccountTabActivity {
    @Override
    public int getAccountSlot() {
        return 2;
    }
}
