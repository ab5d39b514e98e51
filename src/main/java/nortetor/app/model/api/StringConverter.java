/*
 * Retrofit converter that returns the whole response body as one String; a single INSTANCE is
 * enough because it keeps no state.
 */
package nortetor.app.model.api;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public final class StringConverter implements Converter<ResponseBody, String> {

    public static final StringConverter INSTANCE = new StringConverter();

    @Override
    public final String convert(ResponseBody object) throws IOException {
        return object.string();
    }
}
