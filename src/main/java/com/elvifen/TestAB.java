package com.elvifen;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class TestAB
{
  // Get consistent A/B test group information
  public static boolean isVersionA(Context ctxt,String experimentName) {
    // Assigns the user to group A or B once per experiment name, with even odds, and stores the
    // choice under "experiment_" plus the name. Later calls return the stored group without
    // drawing again.
    String key = "experiment_" + experimentName;
    SharedPreferences prefs = ctxt.getSharedPreferences("ab_test_groups", Context.MODE_PRIVATE);
    String group = prefs.getString(key, "");
    if (TextUtils.isEmpty(group)) {
      double randomValue = Math.random();
      Log.d("TestAB","randomValue:" + randomValue);
      System.out.println("TestAb");
      if (randomValue < 0.5) {
        group = "A";
      } else {
        group = "B";
      }
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(key, group);
      editor.commit();
    }
    return group.equals("A");
  }
}
