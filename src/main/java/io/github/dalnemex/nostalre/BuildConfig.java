package io.github.dalnemex.nostalre;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "io.github.exampledev.nostalre.ptbrbeta";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 42;
  public static final String VERSION_NAME = "0.3.1-ptbr-beta.34";
  public static final boolean CHAT_PREVIEW = false;
}
