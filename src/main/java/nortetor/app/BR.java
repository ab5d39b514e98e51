package nortetor.app;

/**
 * Binding ids: _all is any property of an observable, viewModel is the layouts' one variable.
 */
public class BR {
  public static final int _all = 0;

  public static final int viewModel = 1;
}
