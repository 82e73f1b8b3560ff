package com.galrodor.resortnavigator;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.firebase.FirebaseApp;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

/**
 * The application: starts Firebase and Fresco for every entry point (notifications and deep links
 * skip the splash screen) and holds the Flutter engine that the search screen opens.
 */
public class App extends Application {

    /**
     * Id the search action opens with FlutterFragmentActivity.withCachedEngine.
     */
    public static final String FLUTTER_ENGINE_ID = "resortnavigator";

    @Override
    public void onCreate() {
        super.onCreate();
        // The options come from the google_services values resources.
        FirebaseApp.initializeApp(this);

        // The image pipeline runs without native code: Java memory chunks and the Java transcoder.
        ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
        config.experiment().setNativeCodeDisabled(true);
        // SplashActivity calls Fresco.initialize(this) again; without this the second call would
        // replace the pipeline with the default, native one.
        ImagePipelineFactory.forceSingleInstance();
        Fresco.initialize(this, config.build());
    }

    /**
     * Called when the splash screen has finished its start-up work. Creates the Flutter engine once
     * and caches it for the search screen.
     */
    public void postSetupFlutterEngine() {
        FlutterEngineCache cache = FlutterEngineCache.getInstance();
        if (!cache.contains(FLUTTER_ENGINE_ID)) {
            cache.put(FLUTTER_ENGINE_ID, new FlutterEngine(this));
        }
    }
}
