/*
 * The two layouts the file selector can show: grid or list.
 */
package com.syrovik.androidsdk.fileselector;

public enum ViewMode {
  GRID,
  LIST
}
