package com.ixvania;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.ixvania.producer";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "store";

  public static final int VERSION_CODE = 3;

  public static final String VERSION_NAME = "3.0";

  /**
   * 内购服务完整地址
   */
  public static final String PAY_URL = "https://payments.example";

  public static final boolean STORE = true;
}
