/*
 * Unit checks, needing no device, of the email rule in RegexUtils.validateEmail and of the order
 * that sorting gives a list of Server objects built from API-style JSON.
 */
package org.strongswan.android.netmapclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.strongswan.android.netmapclient.models.Server;
import org.strongswan.android.netmapclient.utils.RegexUtils;

public class RulesTest {

    @Test
    public void emailRuleAcceptsAddressesAndRefusesTheRest() {
        assertTrue(RegexUtils.validateEmail("ann.lee+vpn@mail.example.com"));
        // Each refused input is also the assertion message, so a failure names the input that got
        // through.
        for (String bad : Arrays.asList("", "ann", "ann@", "@example.com", "ann@example", "ann @example.com", "ann@example.c")) {
            assertFalse(bad, RegexUtils.validateEmail(bad));
        }
        assertFalse(RegexUtils.validateEmail(null));
    }

    @Test
    public void serversSortPromoFirstKeepingTheServersOrderOtherwise() {
        Server[] servers = new Gson().fromJson("[{\"code\": \"de\"}, {\"code\": \"nl\", \"isPromo\": true}, {\"code\": \"us\"}]", Server[].class);
        List<Server> list = Arrays.asList(servers);
        // Collections.sort is stable, so servers that compare equal keep their JSON order; the
        // second assertion relies on that to find de before us.
        Collections.sort(list);
        assertTrue(list.get(0).isPromo());
        assertTrue(list.get(1).getCode().equals("de") && list.get(2).getCode().equals("us"));
    }
}
