/*
 * Holds shared constants: two numeric codes named for shutdown and reboot, two Android intent
 * action names, the System and Secure settings table names, and four value type names.
 */
package com.braroro.ystframework.client;

public class Contants {
  public static final int ACTION_SHUTDOWN_KEYCODE = 11111;
  public static final int ACTION_REBOOT_KEYCODE   = 22222;

  public static final String ACTION_REQUEST_SHUTDOWN ="android.intent.action.ACTION_REQUEST_SHUTDOWN";
  public static final String ACTION_REBOOT ="android.intent.action.REBOOT";
    
  public static final String STR_TABLE_SYSTEM = "System";
  public static final String STR_TABLE_SECURE = "Secure";
  
  public static final String STR_TYPE_INT = "int";
  public static final String STR_TYPE_STRING ="String";
  public static final String STR_TYPE_FLOAT = "float";
  public static final String STR_TYPE_LONG = "long";
}
