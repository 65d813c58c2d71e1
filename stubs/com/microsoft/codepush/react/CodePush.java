/*
 * Stand-in for CodePush (stubs/), part of the React Native stand-in: no update is ever
 * downloaded here, so the bundle packaged with the app is the one served.
 */
package com.microsoft.codepush.react;

public class CodePush {
  public static String getJSBundleFile() {
    return "assets://index.android.bundle";
  }
}
