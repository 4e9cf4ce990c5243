/*
 * Loads account entries from a data stream into an array and looks them up by name. load must run
 * before find, because find scans the array that load fills. load also publishes itself through
 * the static instance field, so the registry loaded last is the one reachable there.
 */
package net.brinevio.everlands;

import mojo.DataReader;
import mojo.Platform;
import mojo.ResourceList;

public final class AccountRegistry extends ResourceList {
    public static AccountRegistry instance;
    private AccountEntry[] accounts;

    @Override
    public final void load(DataReader r) {
        AccountRegistry.instance = this;
        // read all entries from data stream
        int toolNum = r.readShort();
        accounts = new AccountEntry[toolNum];
        for (int i = 0; i < accounts.length; i++) {
            AccountEntry account = new AccountEntry();
            r.readByte();
            account.name = AccountEntry.intern(r.readUtf());
            account.title = r.readUtf();
            // Without the flag bit the alias falls back to the name, so an entry with no alias
            // data reports its name as its alias.
            account.alias = r.readBit() ? r.readUtf() : account.name;
            accounts[i] = account;
        }
    }

    /**
     * Linear scan that returns the first entry whose name matches according to
     * Platform.equalsSafe, or null when none does.
     */
    public final AccountEntry find(String accountName) {
        AccountEntry res = null;
        for (int i = 0; i < accounts.length; i++) {
            AccountEntry account = accounts[i];
            if (Platform.equalsSafe(accountName, account.name)) {
                return account;
            }
        }
        return res;
    }
}
