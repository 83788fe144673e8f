package com.valvivia.gptchat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.valvivia.gptchat";
  public static final String BUILD_TYPE = "release";
  public static final long VERSION_CODE = 1045L;
  public static final String VERSION_NAME = "1.45.251103.v1.0-1-gd67798d";
}
