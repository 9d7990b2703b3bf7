/*
 * Holds static state shared across the process. The list and both maps stay null until code
 * assigns them, the count starts at 0, and the capsule id starts as an empty string.
 */
package com.evveren.app;

import java.util.ArrayList;
import java.util.HashMap;

public class AppController {
    public static ArrayList<String> selectedImagePath;
    public static HashMap<String, Boolean> PhoneMap;
    public static HashMap<String, Boolean> map;
    public static int notificationCount=0;
    public static String selectedCapID="";
}
