/*
 * Reapplies the fragment's search filter on every text change. The before and after callbacks do
 * nothing, so filtering follows each keystroke.
 */
package com.prilavio.toolrecordercallcore;

import android.text.Editable;
import android.text.TextWatcher;

class SearchTextWatcher implements TextWatcher {
  final RecordingListFragment fragment;

  @Override
  public void afterTextChanged(Editable s) {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

   SearchTextWatcher(RecordingListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    this.fragment.applySearchFilter();
  }
}
