/*
 * Holds the permission name string as a public constant in the nested permission class.
 */
package com.collection.audio.client;

public final class Manifest {
  public static final class permission {

    public static final String JPUSH_MESSAGE = "com.collection.audio.client.permission.JPUSH_MESSAGE";
  }
}
