// Stand-in for io.flutter.embedding.android.FlutterFragmentActivity: the Flutter screen is not
// part of this build, so it shows a plain screen; like Flutter's, it fails to start when no
// engine is cached under the requested id.
package io.flutter.embedding.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngineCache;

/** A screen for a cached Flutter engine. */
public class FlutterFragmentActivity extends FragmentActivity {
    private static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";

    public static CachedEngineIntentBuilder withCachedEngine(String cachedEngineId) {
        return new CachedEngineIntentBuilder(cachedEngineId);
    }

    /** Builds the Intent that opens this screen on a cached engine. */
    public static class CachedEngineIntentBuilder {
        private final String cachedEngineId;

        CachedEngineIntentBuilder(String cachedEngineId) {
            this.cachedEngineId = cachedEngineId;
        }

        public Intent build(Context context) {
            return new Intent(context, FlutterFragmentActivity.class).putExtra(EXTRA_CACHED_ENGINE_ID, cachedEngineId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String engineId = getIntent().getStringExtra(EXTRA_CACHED_ENGINE_ID);
        if (!FlutterEngineCache.getInstance().contains(engineId)) {
            throw new IllegalStateException("The requested cached FlutterEngine did not exist in the FlutterEngineCache: '" + engineId + "'");
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Flutter content is not part of this build.");
        setContentView(text);
    }
}
