package com.lorrezo.theftalarm;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
