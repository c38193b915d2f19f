/*
 * Stand-in for the New Relic Android agent's
 * com.newrelic.agent.android.instrumentation.Instrumented (the agent is not served): the marker
 * the agent's build plugin puts on classes it rewrote.
 */
package com.newrelic.agent.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Instrumented {
}
