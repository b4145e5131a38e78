package go.manager.gojni;

public final class R {

	public R() {}
}
