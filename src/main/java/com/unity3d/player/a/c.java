/*
 * Exposes a single static method returning the int array that a_2.b yields for 3.
 */
package com.unity3d.player.a;

public abstract class c
{
  public static int[] a() {
    return a_2.b(3);
  }
}
