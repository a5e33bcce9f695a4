package com.unity3d.player.a;

public final class a_2
{
  /**
   * Returns the n values 1..n.
   */
  public static int[] b(int n) {
    int[] values = new int[n];
    for (int i = 0; i < n; i++) {
      values[i] = i + 1;
    }
    return values;
  }
}
