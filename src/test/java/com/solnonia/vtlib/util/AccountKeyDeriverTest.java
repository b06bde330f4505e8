package com.solnonia.vtlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountKeyDeriverTest {

    @Test
    public void theSameNameAndGuidAlwaysGiveTheSameUnwrappedKey() throws Exception {
        String first = AccountKeyDeriver.instance.deriveAccountKey("42@unidentifieddriver.example", "guid-1");
        String second = AccountKeyDeriver.instance.deriveAccountKey("42@unidentifieddriver.example", "guid-1");

        assertEquals(first, second);
        // 32 key bytes in Base64 with no line break.
        assertEquals(44, first.length());
        assertFalse(first.contains("\n"));
    }

    @Test
    public void theGuidSaltsTheKey() throws Exception {
        String one = AccountKeyDeriver.instance.deriveAccountKey("driver@example.com", "guid-1");
        String other = AccountKeyDeriver.instance.deriveAccountKey("driver@example.com", "guid-2");

        assertNotEquals(one, other);
    }
}
