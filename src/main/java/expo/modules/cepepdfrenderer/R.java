package expo.modules.cepepdfrenderer;

public final class R {
  private R() {}
}
