/*
 * Constants for the server base address and a version number.
 */
package com.jalrinia.cbtapp.utils;

public class Server {
  public static final String URL = "https://cbt-server.example/";
  public static final int VERSION = 18;
}
