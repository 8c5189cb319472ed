package com.dranero.soundtrack.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.react.defaults.b_2;
import com.facebook.react.defaults.c_2;
import com.facebook.react.n_2;
import com.facebook.react.o_2;

public class MainActivity extends n_2 {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "SoundtrackPlayerMobile";
  }

  /**
   * Returns the instance of the activity delegate.
   */
  @Override
  protected o_2 createReactActivityDelegate() {
    return new c_2(this, getMainComponentName(), b_2.a());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(null);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

  @Override
  public void onNewIntent(Intent newIntent) {
    super.onNewIntent(newIntent);
    setIntent(newIntent); // Keep the new intent as the activity's current intent
  }
}
