package com.daldezo;

public final class BuildConfig {
  public static final String API_KEY = "U2JodFFdZ0/w9Bjzva61KBlKLVHU//cHDZ01aUmf7Q4=";

  public static final String APPLICATION_ID = "com.daldezo";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 2121;

  public static final String VERSION_NAME = "2.1.21";
}
