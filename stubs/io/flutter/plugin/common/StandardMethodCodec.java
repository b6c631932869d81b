// Stand-in for Flutter's Android embedding (not served by any registry here): only the members
// that the project calls. Values pass between the two sides as they are, with no encoding.
package io.flutter.plugin.common;

public final class StandardMethodCodec {
  public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();
}
