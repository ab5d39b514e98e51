/*
 * Creates a value on first request from a provider and then keeps it only through a weak
 * reference. Once a value has been cached, later calls read only that reference and never call the
 * provider again. A null result from the provider ends in an IllegalStateException.
 */
package com.soltefen.mobile.viewstack;

import com.soltefen.mobile.errors.WrappedCauseRuntimeException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.ref.WeakReference;

public class WeakLazyHolder<T> {

    public static final Logger logger = LoggerFactory.getLogger(WeakLazyHolder.class);

    public interface Provider<T> {
        T provide() throws WrappedCauseRuntimeException;
    }

    public WeakReference<T> cachedRef;
    public Provider<T> provider;

    public WeakLazyHolder(Provider<T> provider) {
        this.provider = provider;
    }

    public T get() {
        // cachedRef is set only after a non-null result, so a failed attempt leaves it null and
        // the next call asks the provider again.
        if (cachedRef != null) {
            return cachedRef.get();
        } else {
            T t = null;
            try {
                // A wrapped failure of the provider is only logged and ends in the exception below.
                t = provider.provide();
            } catch (WrappedCauseRuntimeException wce) {
                logger.log('e', wce.getMessage());
            }
            if (t != null) {
                cachedRef = new WeakReference<T>(t);
                return cachedRef.get();
            } else {
                throw new IllegalStateException(String.format("Could not retrieve %s object",
                        this.getClass().getGenericSuperclass().toString()));
            }
        }
    }
}
