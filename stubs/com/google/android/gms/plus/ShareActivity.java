// The Google+ stand-in's share screen (the real one is Play services'): records the share that
// PlusShare.Builder built in the PlusStore and reports RESULT_OK to the caller.
package com.google.android.gms.plus;

import android.app.Activity;
import android.os.Bundle;

public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle share = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
        share.putString("type", getIntent().getType());
        PlusStore.recordShare(share);
        setResult(RESULT_OK);
        finish();
    }
}
