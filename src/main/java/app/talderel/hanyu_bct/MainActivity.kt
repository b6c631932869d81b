/*
 * Android activity that shows Flutter UI by extending FlutterActivity.
 */
package app.talderel.hanyu_bct

import io.flutter.embedding.android.FlutterActivity

/**
 * With no overrides, all behavior comes from FlutterActivity's defaults.
 */
class MainActivity : FlutterActivity()
