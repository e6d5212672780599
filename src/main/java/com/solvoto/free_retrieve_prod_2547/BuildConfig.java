package com.solvoto.free_retrieve_prod_2547;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
