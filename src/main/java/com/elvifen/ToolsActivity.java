/*
 * Preference screen that offers the backup, restore, export and import-help tools. onCreate loads
 * the screen from R.xml.tools and registers this activity as the click listener on four
 * preferences. onPreferenceClick matches the clicked preference by reference and opens the
 * matching activity. Lifecycle events and activity results are passed on to mCommon after the
 * superclass has handled them.
 */
package com.elvifen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

public class ToolsActivity extends BasePreferenceActivity implements Preference.OnPreferenceClickListener
{
   public static void start(Context ctxt)
   {
      Intent intent = new Intent(ctxt, ToolsActivity.class);
      ctxt.startActivity(intent);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.tools);
getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      // mCommon is created when the activity is constructed, so it exists before this call
      // forwards the saved state to it.
      mCommon.onCreate(this, savedInstanceState);
      mBackupPref = findPreference("pref_backup");
      mBackupPref.setOnPreferenceClickListener(this);
      mRestorePref = findPreference("pref_restore");
      mRestorePref.setOnPreferenceClickListener(this);
      mExportPref = findPreference("pref_export");
      mExportPref.setOnPreferenceClickListener(this);
      mHowToImportPref = findPreference("pref_how_to_import");
      mHowToImportPref.setOnPreferenceClickListener(this);
   }

   @Override
   protected void onDestroy()
   {
super.onDestroy();
      mCommon.onDestroy(this);
   }

   @Override
   protected void onStart()
   {
super.onStart();
      mCommon.onStart(this);
   }

   @Override
   protected void onStop()
   {
super.onStop();
      mCommon.onStop(this);
   }

   private Common mCommon = new Common(this);

   private Preference mBackupPref;

   private Preference mRestorePref;

   private Preference mExportPref;

   private Preference mHowToImportPref;

   @Override
   protected void onActivityResult(int request, int response, Intent data)
   {
super.onActivityResult(request, response, data);
      mCommon.onActivityResult(request, response, data);
   }

   @Override
   public boolean onPreferenceClick(Preference preference)
   {
      boolean handled = true;
      // Preferences are compared by identity with the ones found in onCreate. Any other preference
      // returns false, so the default handling applies.
      if (preference == mBackupPref)
      {
         BackupActivity_.intent(this).start();
      }
      else if (preference == mRestorePref)
      {
         HowToRestoreActivity_.intent(this).start();
      }
      else if (preference == mExportPref)
      {
         ExportActivity.start(this);
      }
      else if (preference == mHowToImportPref)
      {
         ImportHowToActivity.start(this);
      }
      else
      {
         handled = false;
      }
      return handled;
   }
}
