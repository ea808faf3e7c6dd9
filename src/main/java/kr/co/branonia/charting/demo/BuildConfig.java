package kr.co.branonia.charting.demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "kr.co.branonia.charting.demo.debug";

  public static final String BUILD_TYPE = "debug";

  public static final String FLAVOR = "arm64";

  public static final int VERSION_CODE = 1089;

  public static final String VERSION_NAME = "0.3.9";
}
