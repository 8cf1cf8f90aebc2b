package com.galdemex.kkid;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's launcher: hands over to KaleAppManager, which shows the privacy popup or starts the game.
 */
public final class LauncherActivity extends Activity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // All start-up decisions are made in KaleAppManager; this activity only hands itself over.
    KaleAppManager.getInstance().init(this);
  }
}
