package com.samsung.android.penup;

public final class R
{
  public R()
  {
  }
}
