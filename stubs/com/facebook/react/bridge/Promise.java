// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.bridge;

/** The JavaScript promise that a module method settles. */
public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);

    /**
     * React Native's Promise has many more reject overloads, such as reject(code, throwable).
     */
    void reject(String code, String message);
}
