package gr.cyravio.plus4u;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "gr.cyravio.plus4u";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "01.00.20";
  public static final int VERSION_CODE = 10020;
}
