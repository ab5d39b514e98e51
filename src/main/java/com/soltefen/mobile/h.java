package com.soltefen.mobile;

import java.util.Map;

/**
 * Session callback the app registers through {@link b.b_3#g0_2}.
 */
public interface h {

    /** The session stopped. */
    void a();

    /** The session started, with the reason and the configuration in force. */
    void b(String reason, Map<String, Object> configuration);

    /** The session started with a warning. */
    void c(String warning);

    /** The session failed to start. */
    void d(Throwable throwable);

    /** The configuration was applied. */
    void e(Map<String, Object> configuration);

    /** The agent was initialized. */
    void f();
}
