// Stand-in for the host platform's account list: the setting dc.accounts, a comma list of
// accountId:tenantId pairs.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (String pair : System.getProperty("dc.accounts", "").split(",")) {
            String[] parts = pair.trim().split(":");
            if (parts.length == 2) {
                accounts.add(new Account(parts[0].trim(), parts[1].trim()));
            }
        }
        return accounts;
    }
}
