/*
 * Asserts that c.a() returns exactly the array 1, 2, 3, in that order.
 */
package com.unity3d.player.a;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class CTest {
    @Test
    public void listsTheThreeValues() {
        assertArrayEquals(new int[]{1, 2, 3}, c.a());
    }
}
