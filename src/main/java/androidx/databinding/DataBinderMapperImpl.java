package androidx.databinding;

/**
 * The mapper DataBindingUtil instantiates by this name: it merges the app's layout mapper, which
 * in turn brings in the data-binding library's own.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new nortetor.app.DataBinderMapperImpl());
  }
}
