package go.celiumcore.gojni;

// A placeholder resource class.
public final class R {
    private R() {}
}
