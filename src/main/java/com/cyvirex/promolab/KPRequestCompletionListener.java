/*
 * Callback handed one typed result when a request finishes.
 */
package com.cyvirex.promolab;

public interface KPRequestCompletionListener<T> {
    void requestComplete(T completionResultFact);
}
